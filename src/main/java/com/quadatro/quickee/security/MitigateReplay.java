package com.quadatro.quickee.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.enterprise.inject.Stereotype;
import javax.enterprise.util.Nonbinding;
import javax.interceptor.InterceptorBinding;
import javax.transaction.Transactional;

/**
 * Stops replay attacks by transaction.<br>
 * <p>
 * Forces the annotated bean method to be transactional. It is a stereotype too, so that the
 * host's transaction interceptor finds the {@code @Transactional} it carries.</p>
 *
 */
@Transactional(Transactional.TxType.REQUIRED)
@Stereotype
@Inherited
@InterceptorBinding
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MitigateReplay {

    /**
     * Defines the position of a parameter that contains the AppId, where a
     * request ID is expected to be found.
     */
    @Nonbinding
    int appIdParamPosition() default -1;

    /**
     * Defines the position of the parameter that contains a request Id, that is
     * checked to mitigate replay attacks.
     */
    @Nonbinding
    int requestIdHolderParamPosition() default 0;

}
