/*
 * Checks the poller implementation in two ways. Built from a proxy and request text, it must run
 * that text as a notification query once and wrap the returned event source in its reader. Built
 * with an injected reader, polling must call the reader repeatedly until it returns null and
 * return the events in the order read.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.events;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemEventSource;
import com.renretec.linkserver.plugin.device.wmi.driver.WmiDeviceDriverMockTestCase;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEvent;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEventPoller;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEventPollerImpl;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEventReader;

import java.util.LinkedList;
import java.util.List;

import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMock.class)
public class WmiEventPollerTests extends WmiDeviceDriverMockTestCase
{

  public WmiEventPollerTests() throws Exception
  {
    super();
  }

  @Test
  public void testCreatesEventReaderOnCreation() throws Exception
  {
    final WmiProxy wmiProxy = getMockery().mock(WmiProxy.class, "wmiProxy");

    final String requestString = "SomeWmiEventRequest";

    // A real event source built with null is used only as an identity token for assertSame below.
    final SWbemEventSource expectedEventSource = new SWbemEventSource(null);

    getMockery().checking(new Expectations() {

      {
        // Construction must issue the notification query exactly once with the exact request text.
        oneOf(wmiProxy).executeNotificationQuery(requestString);
        will(returnValue(expectedEventSource));
      }

    });

    // The poller is built with an empty name; only the reader wiring is checked.
    WmiEventPoller poller = new WmiEventPollerImpl("", wmiProxy, requestString);

    WmiEventReader actualEventSource = poller.getReader();

    // The reader must hold the very source the proxy returned.
    Assert.assertSame(expectedEventSource, actualEventSource.getEventSource());
  }

  @SuppressWarnings("serial")
  @Test
  public void testPollsUntilNoMoreEvents() throws Exception
  {
    final WmiEventReader eventReader = getMockery().mock(WmiEventReader.class, "eventReader");

    // This constructor takes the reader directly, so no notification query runs and no proxy
    // expectation is needed.
    WmiEventPoller poller = new WmiEventPollerImpl("anyName", "any request", eventReader);

    final List<WmiEvent> expectedEvents = new LinkedList<WmiEvent>() {

      {
        add(new WmiEvent(new DataTable()));
        add(new WmiEvent(new DataTable()));
      }
    };

    getMockery().checking(new Expectations() {

      {
        // jMock matches identical oneOf expectations in the order added, so the reader yields
        // event one, event two, then null.
        for (WmiEvent eachEvent : expectedEvents)
        {
          oneOf(eventReader).getNextEvent(getProxy());
          will(returnValue(eachEvent));
        }
        // The null ends polling; a fourth getNextEvent call has no expectation and would fail the
        // test.
        oneOf(eventReader).getNextEvent(getProxy());
        will(returnValue(null));
      }
    });

    List<WmiEvent> actualEvents = poller.poll(getProxy());

    // List equality checks both the elements and their order.
    Assert.assertEquals(expectedEvents, actualEvents);

  }

}
