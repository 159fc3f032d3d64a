/*
 * Declares a marker annotation that is kept in class files but not visible to runtime reflection.
 */
package com.quadatro.quickee.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Proxyable {
    
}
