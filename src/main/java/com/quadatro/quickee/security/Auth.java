package com.quadatro.quickee.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.interceptor.InterceptorBinding;

/**
 * Authentication and authorization interceptor annotation for EJBs and/or
 * business methods. Insert @Auth to enable auth for a certain business method.
 * To enable for an entire class, add @Auth just above the EJB class
 * declaration.
 *
 */
@Inherited
@InterceptorBinding
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Auth {

}
