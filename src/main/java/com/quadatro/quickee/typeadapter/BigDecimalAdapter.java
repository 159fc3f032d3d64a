/*
 * JAXB adapter that writes a BigDecimal as a two-decimal string and reads strings back at full
 * precision.
 */
package com.quadatro.quickee.typeadapter;

import java.math.BigDecimal;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class BigDecimalAdapter extends XmlAdapter<String, BigDecimal> {

    @Override
    public String marshal(BigDecimal input) throws Exception {
        // Null stays null; otherwise %.2f rounds half-up in the default locale, so 1.005 becomes
        // "1.01".
        return input == null ? null : String.format("%.2f", input);
    }

    @Override
    public BigDecimal unmarshal(String input) throws Exception {
        return new BigDecimal(input);
    }
}
