/*
 * Writes Long values as decimal text; reading discards the text and always yields 0.
 */
package com.quadatro.quickee.typeadapter.jaxb;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class IgnorableLongAdapter extends XmlAdapter<String, Long> {

	@Override
	public String marshal(Long input) throws Exception {
		return input.toString();
	}

	@Override
	public Long unmarshal(String input) throws Exception {
		return 0L;
	}

}
