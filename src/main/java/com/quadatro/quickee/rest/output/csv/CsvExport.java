/*
 * Runtime-retained field annotation that carries one required string value, readable by
 * reflection.
 */
package com.quadatro.quickee.rest.output.csv;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CsvExport {
    String value();
}
