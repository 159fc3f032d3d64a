/*
 * CDI interceptor binding for methods or classes, retained at runtime, that carries a BaseResponse
 * subclass as its value.
 */
package com.quadatro.quickee.crypto.pgp;

import com.quadatro.quickee.response.BaseResponse;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.enterprise.util.Nonbinding;
import javax.interceptor.InterceptorBinding;

@InterceptorBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface PgpDecryptParams {
    // Nonbinding, so any value here still matches the same interceptor. It defaults to
    // BaseResponse itself.
    @Nonbinding
    Class<? extends BaseResponse> value() default BaseResponse.class;
}
