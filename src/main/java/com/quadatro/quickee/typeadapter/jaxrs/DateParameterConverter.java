/*
 * Lets JAX-RS Date parameters use the same configurable pattern as the injected DateAdapter, in
 * both directions.
 */
package com.quadatro.quickee.typeadapter.jaxrs;

import com.quadatro.quickee.typeadapter.jaxb.DateAdapter;

import java.util.Date;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.ws.rs.ext.ParamConverter;

@ApplicationScoped
class DateParameterConverter implements ParamConverter<Date> {

	@Inject
	private DateAdapter dateAdapter;

	@Override
	public Date fromString(String date) {
		try {
			return dateAdapter.unmarshal(date);
		} catch (Exception ex) {
			// A parse failure is reported as IllegalArgumentException, the type JAX-RS expects
			// when a parameter is rejected.
			throw new IllegalArgumentException("Bad date", ex);
		}
	}

	@Override
	public String toString(Date date) {
		return dateAdapter.marshal(date);
	}

}
