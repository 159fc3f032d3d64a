/*
 * Gives JAX-RS the injected converter only when the parameter's raw type is exactly Date.
 */
package com.quadatro.quickee.typeadapter.jaxrs;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Date;

import javax.inject.Inject;
import javax.ws.rs.ext.ParamConverter;
import javax.ws.rs.ext.ParamConverterProvider;
import javax.ws.rs.ext.Provider;

/**
 * Hands DateParameterConverter to JAX-RS for every Date parameter.
 */
@Provider
public class DateParameterConverterProvider implements ParamConverterProvider {

	@Inject
	private DateParameterConverter dateParameterConverter;

	@Override
	@SuppressWarnings("unchecked")
	public <T> ParamConverter<T> getConverter(Class<T> rawType, Type genericType, Annotation[] annotations) {
		// A subclass such as java.sql.Timestamp, or any other type, gets null, which lets JAX-RS
		// ask other providers. The unchecked cast matches because T is Date here.
		return rawType == Date.class ? (ParamConverter<T>) dateParameterConverter : null;
	}
}
