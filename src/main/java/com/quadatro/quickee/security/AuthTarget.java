package com.quadatro.quickee.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Authentication target annotation. This can be used to tell our request
 * filter where to find the user's token when doing authentication. For
 * instance, you can tell the filter to find the token at the first position
 * within the data array at the @WebMethod, or at the parameter corresponding
 * to property X of the Nth argument of a certain @WebMethod..
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthTarget {

    /**
     * Auth-related argument target.
     */
    String value() default "";

}
