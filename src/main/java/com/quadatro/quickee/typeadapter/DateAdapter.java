/*
 * Application-scoped JAXB adapter that converts between Date and String using a date pattern taken
 * from configuration. The constructor runs setup, which looks up the config manager through JNDI
 * and reads "quickee.date.format". It falls back to the default pattern when that key is missing
 * or the lookup throws. An observer of ConfigUpdateEvent reruns setup, so later conversions use
 * the new pattern. Each marshal and unmarshal call builds its own SimpleDateFormat from the
 * current format field.
 */
package com.quadatro.quickee.typeadapter;

import com.quadatro.quickee.configuration.ConfigManager;
import com.quadatro.quickee.configuration.ConfigUpdateEvent;

import java.sql.Timestamp;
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
     * Set on every path through setup, either to the configured pattern or to the default.
     */
    private String format;

    public DateAdapter() {
        setup();
    }

    private void setup() {
        try {
            ConfigManager cm = (ConfigManager) InitialContext.doLookup("java:module/ConfigManager!com.quadatro.quickee.configuration.ConfigManager");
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
        // Formatting errors are logged and the text falls back to Date.toString, so marshal never
        // throws.
        try {
            // Timestamps are converted to a plain Date before formatting
            return input == null ? null : new SimpleDateFormat(format).format(input instanceof Timestamp ? new Date(input.getTime()) : input);
        } catch (Exception ex) {
            L.error("Error marshalling date.", ex);
            return input == null ? null : input.toString();
        }
    }

    @Override
    public Date unmarshal(String input) throws Exception {
        // Throws ParseException when the input does not match the current pattern.
        return new SimpleDateFormat(format).parse(input);
    }

    public String getFormat() {
        return format;
    }
}
