/*
 * Qualifies fields and methods for configuration injection, and value names the config key.
 * Because value is @Nonbinding, a single producer for each type serves every key.
 */
package com.quadatro.quickee.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.enterprise.util.Nonbinding;
import javax.inject.Qualifier;

@Qualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Config {
    
    // An empty key makes ConfigManager.getString throw at injection.
    @Nonbinding String value() default "";
}
