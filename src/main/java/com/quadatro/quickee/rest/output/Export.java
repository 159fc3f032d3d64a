/*
 * Gives a field the column header to use on export, in place of the field's own name.
 */
package com.quadatro.quickee.rest.output;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Export {
    String value();
}
