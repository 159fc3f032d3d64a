package com.quadatro.quickee.typeadapter.jaxb;

import java.util.Locale;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DoubleAdapter extends XmlAdapter<String, Double> {

	@Override
	public String marshal(Double input) throws Exception {
		// Always two decimals, rounded, with a point that unmarshal reads in any locale.
		return String.format(Locale.ROOT, "%.2f", input);
	}

	@Override
	public Double unmarshal(String input) throws Exception {
		return Double.parseDouble(input);
	}

}
