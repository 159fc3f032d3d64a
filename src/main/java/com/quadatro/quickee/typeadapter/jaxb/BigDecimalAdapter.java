/*
 * Maps BigDecimal values to XML text with exactly two decimal places, and back.
 */
package com.quadatro.quickee.typeadapter.jaxb;

import java.math.BigDecimal;
import java.util.Locale;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class BigDecimalAdapter extends XmlAdapter<String, BigDecimal> {

	@Override
	public String marshal(BigDecimal input) throws Exception {
		// Locale.ROOT keeps a point as the separator; 2.5 becomes 2.50 and 1.005 becomes 1.01,
		// while null stays null.
		return input == null? null : String.format(Locale.ROOT, "%.2f", input);
	}

	@Override
	public BigDecimal unmarshal(String input) throws Exception {
		return new BigDecimal(input);
	}

}
