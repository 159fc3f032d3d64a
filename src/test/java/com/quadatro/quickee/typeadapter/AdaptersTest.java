/*
 * Unit tests of the JAXB adapters run without the host; the default locale is set because number
 * formatting may depend on it.
 */
package com.quadatro.quickee.typeadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quadatro.quickee.typeadapter.jaxb.BigDecimalAdapter;
import com.quadatro.quickee.typeadapter.jaxb.DateAdapter;
import com.quadatro.quickee.typeadapter.jaxb.DoubleAdapter;
import com.quadatro.quickee.typeadapter.jaxb.GeometricPointAdapter;
import com.quadatro.quickee.typeadapter.jaxb.IgnorableLongAdapter;

import com.vividsolutions.jts.geom.Point;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

public class AdaptersTest {

    @Test
    public void numberAdaptersRoundToTwoDecimals() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        // 2.345 gives 2.35, so ties round up; half-even rounding would give 2.34.
        assertEquals("2.35", new BigDecimalAdapter().marshal(new BigDecimal("2.345")));
        assertNull(new BigDecimalAdapter().marshal(null));
        assertEquals(new BigDecimal("1.5"), new BigDecimalAdapter().unmarshal("1.5"));
        assertEquals("3.14", new DoubleAdapter().marshal(3.14159));
        assertEquals(Double.valueOf(2.5), new DoubleAdapter().unmarshal("2.5"));
        assertEquals("42", new IgnorableLongAdapter().marshal(42L));
        // Whatever text comes in, unmarshal yields 0.
        assertEquals(Long.valueOf(0L), new IgnorableLongAdapter().unmarshal("42"));
        Locale.setDefault(Locale.GERMANY);
        // Under GERMANY the output still uses a point, 2.50 rather than 2,50, and the next line
        // parses it back.
        assertEquals("2.50", new DoubleAdapter().marshal(2.5));
        assertEquals(new BigDecimal("2.35"), new BigDecimalAdapter().unmarshal(new BigDecimalAdapter().marshal(new BigDecimal("2.345"))));
        Locale.setDefault(Locale.ENGLISH);
    }

    @Test
    public void dateAdapterUsesDefaultFormatOutsideTheHost() {
        DateAdapter adapter = new DateAdapter();
        // The default pattern applies because no config is present to change it.
        assertEquals("yyyy-MM-dd HH:mm:ss Z", adapter.getFormat());
        Date date = new Date(1_000L);
        // A whole second is used because the format has no milliseconds: 1500 ms would come back
        // as 1000.
        assertEquals(date, adapter.unmarshal(adapter.marshal(new Timestamp(1_000L))));
        assertNull(adapter.marshal(null));
    }

    @Test
    public void geometricPointRoundTrip() {
        GeometricPointAdapter adapter = new GeometricPointAdapter();
        // The text is x,y, and the round trip keeps 4.0 as written.
        Point point = adapter.unmarshal("3.5,4.0");
        assertEquals(3.5, point.getX(), 0.0);
        assertEquals("3.5,4.0", adapter.marshal(point));
        assertNull(adapter.unmarshal(null));
    }
}
