/*
 * Converts dates to and from XML text using a pattern taken from the ConfigManager found in JNDI,
 * with a fixed default when the lookup fails or the key is unset. The pattern is loaded at
 * construction and reloaded on each observed ConfigUpdateEvent, and every conversion builds a
 * fresh SimpleDateFormat from the current pattern.
 */
package com.quadatro.quickee.typeadapter.jaxb;

import com.quadatro.quickee.configuration.ConfigManager;
import com.quadatro.quickee.configuration.ConfigUpdateEvent;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;
import javax.naming.InitialContext;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class DateAdapter extends XmlAdapter<String, Date> {

	private static final Logger L = LoggerFactory.getLogger(DateAdapter.class);
	private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
	/**
	 * Shared by both directions, and never null once setup has run.
	 */
	private String format;
	
	public DateAdapter() {
		setup();
	}
	
	private void setup() {
		try {
			ConfigManager cm = InitialContext.doLookup("java:module/ConfigManager!com.quadatro.quickee.configuration.ConfigManager");
			
			format = cm.get(String.class, "quickee.date.format");
			
			if (format == null) {
				L.info("Date format not configured. Assuming default format: {}", DEFAULT_FORMAT);
				format = DEFAULT_FORMAT;
			}
		} catch (Exception ex) {
			format = DEFAULT_FORMAT;
			L.warn("Unable to lookup ConfigManager in JNDI to lookup Quickee date configuration. Applying default {}", format, ex);
		}
	}

	
	private void refresh(@Observes ConfigUpdateEvent event) {
		setup();
	}
	
	@Override
	public String marshal(Date input) {
		try {
			// A Timestamp is copied into a plain Date holding only its millisecond time before it
			// is formatted.
			return input == null ? null : new SimpleDateFormat(format).format(input instanceof Timestamp ? new Date(input.getTime()) : input);
		} catch (Exception ex) {
			L.error("Error marshalling date.", ex);
			// If formatting fails, for example because the configured pattern is invalid, the
			// date's toString text is returned instead.
			return input == null? null : input.toString();
		}
	}

	@Override
	public Date unmarshal(String input) {
		try {
			// Text that does not match the pattern fails; a ParseException is rethrown unchecked.
			return new SimpleDateFormat(format).parse(input);
		} catch (ParseException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public String getFormat() {
		return format;
	}
}
