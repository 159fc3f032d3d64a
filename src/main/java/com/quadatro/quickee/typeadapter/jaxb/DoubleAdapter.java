package com.quadatro.quickee.typeadapter.jaxb;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DoubleAdapter extends XmlAdapter<String, Double> {

	@Override
	public String marshal(Double input) throws Exception {
		// Always two decimals, rounded.
		return String.format("%.2f", input);
	}

	@Override
	public Double unmarshal(String input) throws Exception {
		return Double.parseDouble(input);
	}

}
