package com.quadatro.quickee.core;

import com.quadatro.quickee.annotation.IgnoreCopy;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to copy data from same type objects quickly and with a low chance of error
 *
 *
 */
public class Copier {

	private static final Logger L = LoggerFactory.getLogger(Copier.class);

	private Copier() {}

	/**
	 * Copies data from {@code source} to {@code destination} quickly.
	 * 
	 * @param source      the bean/value object to copy data from
	 * @param destination the bean/value object to copy data to
	 */
	public static <T> void copy(T source, T destination) {
		for (Field field : source.getClass().getDeclaredFields()) {
			// Copy only those non-final fields that are not annotated with {@code IgnoreCopy}
			if (!field.isAnnotationPresent(IgnoreCopy.class) &&
					!Modifier.isFinal(field.getModifiers())) {
				try {
					field.setAccessible(true);
					field.set(destination, field.get(source));
				} catch (SecurityException | IllegalArgumentException | IllegalAccessException ex) {
					L.error(String.format("Unable to copy field %s.%s",
						source.getClass().getSimpleName(), field.getName()), ex);
				}
			}
		}
	}

}
