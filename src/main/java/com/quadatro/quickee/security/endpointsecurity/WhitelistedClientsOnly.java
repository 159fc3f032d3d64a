package com.quadatro.quickee.security.endpointsecurity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.interceptor.InterceptorBinding;

/**
 * WebService and Rest (JAX-RS) Security. If you annotate your webservice class
 * with this annotation, then only requests whose origins match the whitelisted
 * IP addresses will be allowed.
 *
 */
@Inherited
@InterceptorBinding
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface WhitelistedClientsOnly {

}
