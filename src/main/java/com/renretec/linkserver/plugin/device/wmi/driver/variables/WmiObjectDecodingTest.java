/*
 * Tests WmiObject.decode, which turns a string-valued WmiVariant into the Java value that a
 * FieldFormat type code asks for. The codes tested are 'L' for a Long and 'D' for a Date, with 'D'
 * covering both an absolute datetime and an interval.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.variables;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;
import com.renretec.linkserver.plugin.device.wmi.driver.WmiDeviceDriverMockTestCase;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.junit.Assert;
import org.junit.Test;

public class WmiObjectDecodingTest extends WmiDeviceDriverMockTestCase {
    public WmiObjectDecodingTest() throws Exception {
        super();
    }

    @Test
    public void testLong() throws Exception {
        // The value is above the int range, so it only survives decoding as a full Long.
        Long expectedValue = 1234567890123456789L;

        // The number goes in as a string, so decode must parse the text by the target type rather
        // than use a numeric variant.
        WmiVariant value = new WmiVariant(JIVariant.makeVariant(new JIString(expectedValue.toString())));

        FieldFormat targetType = FieldFormat.create("field", 'L');

        Object actualValue = WmiObject.decode(value, targetType);

        Assert.assertNotNull(actualValue);
        Assert.assertEquals(Long.class, actualValue.getClass());
        Assert.assertEquals(expectedValue, actualValue);
    }

    @Test
    public void testDate() throws Exception {
        int offset = -480;
        // A CIM datetime string: yyyymmddHHMMSS.mmmmmm followed by a signed UTC offset in minutes,
        // here -480, which is 8 hours behind UTC.
        String stringEncodedDate = "20011224113047.000000" + offset;
        // GregorianCalendar months start at zero, so 11 is December.
        GregorianCalendar expectedValue = new GregorianCalendar(2001, 11, 24, 11, 30, 47);
        // -480 minutes × 60 × 1000 = -28,800,000 ms. This takes the first time zone ID whose raw
        // offset equals that, so the expected instant uses the same 8-hour-behind offset as the
        // string.
        TimeZone myTimeZone = TimeZone.getTimeZone(TimeZone.getAvailableIDs(offset * 60 * 1000)[0]);
        expectedValue.setTimeZone(myTimeZone);

        WmiVariant value = new WmiVariant(JIVariant.makeVariant(new JIString(stringEncodedDate)));

        FieldFormat targetType = FieldFormat.create("field", 'D');

        Object actualResult = WmiObject.decode(value, targetType);

        Assert.assertNotNull(actualResult);
        Assert.assertEquals(Date.class, actualResult.getClass());
        Assert.assertEquals(expectedValue.getTime(), actualResult);
    }

    @Test
    public void testInterval() throws Exception {
        // A CIM interval: 8 digits of days, then hours, minutes and seconds, so "00000000001500"
        // is 0 days, 0 hours, 15 minutes, 0 seconds.
        String stringEncodedDate = "00000000001500.000000:000";
        WmiVariant value = new WmiVariant(JIVariant.makeVariant(new JIString("00000000001500.000000:000")));

        FieldFormat targetType = FieldFormat.create("field", 'D');

        Object actualResult = WmiObject.decode(value, targetType);

        Assert.assertNotNull(actualResult);
        Assert.assertEquals(Date.class, actualResult.getClass());
        Date actualValue = (Date) actualResult;
        // 15 minutes = 15 × 60 × 1000 = 900,000 ms. The interval is returned as a Date that many
        // milliseconds after the epoch.
        Assert.assertEquals(900000L, actualValue.getTime());
    }

    @Test
    public void testIJIComObject() {
    }
}
