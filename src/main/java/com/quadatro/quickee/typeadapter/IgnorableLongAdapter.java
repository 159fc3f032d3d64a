/*
 * JAXB adapter that writes a Long as its decimal string but discards incoming text, so
 * unmarshalling always yields zero whatever the input.
 */
package com.quadatro.quickee.typeadapter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class IgnorableLongAdapter extends XmlAdapter<String, Long> {

    @Override
    public String marshal(Long input) throws Exception {
        return input.toString();
    }

    @Override
    public Long unmarshal(String input) throws Exception {
        // Incoming values are ignored
        return 0l;
    }

}
