/*
 * Checks that the poller manager polls every registered poller once and returns a map from each
 * poller's name to that poller's own result list. Three mocked pollers are registered under names
 * r1 to r3, each returning a distinct empty list, and the result is compared by size and by
 * identity of each list.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.events;

import com.renretec.linkserver.plugin.device.wmi.events.WmiEvent;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEventPoller;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMock.class)
public class WmiEventPollerManagerPollingTests extends WmiEventPollerManagerTestCase
{

  public WmiEventPollerManagerPollingTests() throws Exception
  {
    super();
  }

  @Test
  public void testPollsAllPollers() throws Exception
  {
    // Double-brace anonymous HashMap subclasses need the serial warning suppressed.
    @SuppressWarnings("serial")
    Map<String, WmiEventPoller> pollersByName = new HashMap<String, WmiEventPoller>() {

      {
        put("r1", mockery.mock(WmiEventPoller.class, "poller1"));
        put("r2", mockery.mock(WmiEventPoller.class, "poller2"));
        put("r3", mockery.mock(WmiEventPoller.class, "poller3"));
      }
    };

    // Each name gets its own LinkedList; the lists are equal but distinct, so only assertSame
    // below can tell them apart.
    @SuppressWarnings("serial")
    Map<String, List<WmiEvent>> expectedPollingResults = new HashMap<String, List<WmiEvent>>() {

      {
        put("r1", new LinkedList<WmiEvent>());
        put("r2", new LinkedList<WmiEvent>());
        put("r3", new LinkedList<WmiEvent>());
      }
    };

    for (final Map.Entry<String, WmiEventPoller> eachPollerWithName : pollersByName.entrySet())
    {
      mockery.checking(new Expectations() {

        {
          // getName may be called any number of times, so the manager can read the name whenever
          // it needs it.
          allowing(eachPollerWithName.getValue()).getName();
          will(returnValue(eachPollerWithName.getKey()));
          // Each poller must be polled exactly once with the fixture's proxy.
          oneOf(eachPollerWithName.getValue()).poll(getProxy());
          will(returnValue(expectedPollingResults.get(eachPollerWithName.getKey())));
        }
      });

      // Registered only after its expectations are set, so any getName call putPoller makes is
      // already allowed.
      pollerManager.putPoller(eachPollerWithName.getValue());
    }

    Map<String, List<WmiEvent>> actualPollingResults = pollerManager.poll(getProxy());

    Assert.assertEquals(expectedPollingResults.size(), actualPollingResults.size());

    for (Map.Entry<String, List<WmiEvent>> each : actualPollingResults.entrySet())
    {
      // The manager must pass each poller's list through unchanged, not a copy, under that
      // poller's name.
      Assert.assertSame(expectedPollingResults.get(each.getKey()), each.getValue());
    }
  }
}
