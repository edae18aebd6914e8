/*
 * Checks that WmiObject.parseDate reads the fraction after the seconds of a WMI date string as
 * microseconds, comparing the result with a UTC calendar built field by field.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

public class TestWmiObjectDates
{
  @Test
  public void testDateWithMicroseconds() throws Exception
  {
    // 47.250000 seconds: the six digits are microseconds, a quarter of a second
    Calendar expected = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    // clear() resets every field, including milliseconds, so that only the fields set below count
    // and nothing carries over from the current time.
    expected.clear();
    expected.set(2001, Calendar.DECEMBER, 24, 11, 30, 47);
    expected.set(Calendar.MILLISECOND, 250);
    // The string ends in a zero UTC offset, so it must give the same instant as the UTC calendar:
    // 24 Dec 2001 11:30:47, plus 250 ms taken from ".250000".
    assertEquals(expected.getTime(), WmiObject.parseDate("20011224113047.250000+000"));
  }
}
