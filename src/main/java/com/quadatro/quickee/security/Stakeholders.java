package com.quadatro.quickee.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.enterprise.util.Nonbinding;
import javax.interceptor.InterceptorBinding;

/**
 * Business methods annotation that defines who can invoke it. If omitted, it is
 * assumed to be an Admin-only service.
 *
 */
@InterceptorBinding
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Stakeholders {

    // Nonbinding, so one StakeholdersChecker serves every role list. The checker reads the list
    // from the method or class at each call.
    @Nonbinding
    Role[] value() default Role.ADMIN;

}
