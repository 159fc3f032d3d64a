/*
 * JAXB adapter that writes Double values as strings with two decimal places and parses incoming
 * strings with Double.parseDouble.
 */
package com.quadatro.quickee.typeadapter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DoubleAdapter extends XmlAdapter<String, Double> {

    @Override
    public String marshal(Double input) throws Exception {
        return String.format("%.2f", input);
    }

    @Override
    public Double unmarshal(String input) throws Exception {
        return Double.parseDouble(input);
    }

}
