/*
 * Runs a real notification query through the fixture's proxy and checks that the reader turns the
 * next arrival into a non-null WmiEvent.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.events;

import com.renretec.linkserver.plugin.device.wmi.classes.SWbemEventSource;
import com.renretec.linkserver.plugin.device.wmi.driver.WmiDeviceDriverMockTestCase;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEvent;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEventReader;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEventReaderImpl;

import org.junit.Assert;
import org.junit.Test;

public class WmiEventReaderTests extends WmiDeviceDriverMockTestCase {

    public WmiEventReaderTests() throws Exception {
	super();
    }

    @Test
    public void testFetchesNextEventAndCreatesWmiEvent() throws Exception {

	// WQL WITHIN 1 asks for modification events on the local time instance at a one-second polling
	// interval, so one should arrive shortly.
	SWbemEventSource eventSource = getProxy().executeNotificationQuery("SELECT * FROM __InstanceModificationEvent WITHIN 1 " + "WHERE TargetInstance ISA 'Win32_LocalTime'");

	WmiEventReader source = new WmiEventReaderImpl(eventSource);

	// Waits one second, matching the WITHIN interval, so an event has a chance to be queued before
	// reading.
	Thread.sleep(1000);

	WmiEvent actualEvent = source.getNextEvent(getProxy());

	// Only presence is checked, not the event's contents.
	Assert.assertNotNull(actualEvent);
    }

}
