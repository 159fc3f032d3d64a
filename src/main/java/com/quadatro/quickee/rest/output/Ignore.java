/*
 * A runtime-retained marker that makes the CSV and Excel helpers leave the field out of headers
 * and rows.
 */
package com.quadatro.quickee.rest.output;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Ignore {

}
