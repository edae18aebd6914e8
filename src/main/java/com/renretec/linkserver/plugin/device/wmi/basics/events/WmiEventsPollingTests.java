/*
 * Checks WMI event subscriptions made through the shared proxy by polling an event source in a
 * busy loop. Each test asks the proxy for modification events on one class and calls getNextEvent
 * repeatedly until a time window closes. The constructor connects before any test runs, so every
 * subscription is made on an open connection. The tests check three things: an event arrives,
 * consecutive events are one second apart, and polling returns null when nothing is pending.
 */
package com.renretec.linkserver.plugin.device.wmi.basics.events;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxyToChaetalTestCase;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemEventSource;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;

import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class WmiEventsPollingTests extends WmiProxyToChaetalTestCase
{
    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own freshly
     * connected proxy.
     */
    public WmiEventsPollingTests () throws Exception
    {
        getProxy().connect();
    }
    
    @Test
    public void testEventOccures () throws Exception 
    {
        final String eventClassName = "__InstanceModificationEvent";
        // Win32_LocalTime instances change as the clock ticks, so this subscription should produce
        // events without any outside action.
        SWbemEventSource eventSource = getProxy().requestNotificationsForOf(
                                                        "__InstanceModificationEvent", 
                                                        "Win32_LocalTime");
        Assert.assertNotNull(eventSource);
        Assert.assertFalse(eventSource.isNull());
        long start = System.currentTimeMillis();
        SWbemObject event = null;
        // getNextEvent returns null when no event is pending, as the last test relies on, so this
        // loop keeps polling until an event arrives or 2000 ms pass.
        while (System.currentTimeMillis() - start < 2000) 
        {
            event = eventSource.getNextEvent();
            if (event != null)
                break;
        }
        Assert.assertNotNull(event);
        Assert.assertEquals("__InstanceModificationEvent", event == null ? null : event.getClassName());
    }

    @Test
    public void testEventsFrequency () throws Exception 
    {
        final String eventClassName = "__InstanceModificationEvent";
        SWbemEventSource eventSource = getProxy().requestNotificationsForOf(
                                                        "__InstanceModificationEvent", 
                                                        "Win32_LocalTime");
        Assert.assertNotNull(eventSource);
        Assert.assertFalse(eventSource.isNull());
        List<SWbemObject> events = new LinkedList<SWbemObject>();
        // A 3000 ms window is meant to collect at least two events, enough for one consecutive
        // pair to compare.
        int interval = 3 * 1000;
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < interval) 
        {
            SWbemObject event = eventSource.getNextEvent();
            if (event != null)
                events.add(event);
        }
        Assert.assertTrue(events.size() > 1);
        // Each pass compares event i with event i + 1, so a list of n events gives n - 1 pairs.
        for (int i = 0; i < events.size() - 1; i++) 
        {
            Assert.assertEquals("__InstanceModificationEvent", events.get(i).getClassName());
            Assert.assertEquals("__InstanceModificationEvent", events.get(i + 1).getClassName());
            
            SWbemObject newValue = events.get(i + 1).createSWbemObjectProperty("TargetInstance").get();
            Assert.assertEquals("Win32_LocalTime", newValue.getClassName());
            SWbemObject oldValue = events.get(i).createSWbemObjectProperty("TargetInstance").get();
            Assert.assertEquals("Win32_LocalTime", oldValue.getClassName());

            // The gap in seconds is built from the Second and Minute fields, for example old
            // 12:04:59 and new 12:05:00 give (0 - 59) + 60 * (5 - 4) = 1.
            int diffSeconds = newValue.createIntegerProperty("Second").get() - oldValue.createIntegerProperty("Second").get();
            diffSeconds += 60 * (newValue.createIntegerProperty("Minute").get() - oldValue.createIntegerProperty("Minute").get());
            
            Assert.assertEquals(1, diffSeconds);
        }        
    }

    @Test
    public void testNullIfNoEvents () throws Exception 
    {
        SWbemEventSource eventSource = getProxy().requestNotificationsForOf(
                "__InstanceModificationEvent", 
                "Win32_Printer");
        // Win32_Printer instances are not expected to change during this call, so the first poll
        // must return null instead of blocking.
        Assert.assertNull(eventSource.getNextEvent());
    }    
}
