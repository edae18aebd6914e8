/*
 * Checks that reading the events variable drives one round of event polling. The mocked poller
 * manager returns a fixed map of request names to mocked events, and the test requires each event
 * to be fired once in the service's event context under its request name. The returned table must
 * hold one record per request whose "result" is the localized "eventsPollingResult" message
 * formatted with that request's event count. The base fixture supplies the driver, proxy and
 * variable definition, and setUpExpectations adds the shared mocks before each test.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.events;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.wmi.Lres;
import com.renretec.linkserver.plugin.device.wmi.driver.variables.WmiDeviceDriverReadingVariableMockTestCase;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEvent;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEventPollerManager;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMock.class)
public class WmiDeviceDriverEventPollingWhileReadingTests extends
        WmiDeviceDriverReadingVariableMockTestCase
{

  protected String                  queryText;

  protected WmiEventPollerManager   pollerManager;

  public WmiDeviceDriverEventPollingWhileReadingTests() throws Exception
  {
    super();
  }

  @Override
  public void setUpExpectations() throws Exception
  {
    super.setUpExpectations();

    queryText = "WQL Event Query Text";

    // The mock manager is installed on the driver's service so the read goes to it rather than to
    // a real manager.
    pollerManager = getMockery().mock(WmiEventPollerManager.class, "pollerManager");

    getDriver().getService().setPollersManager(pollerManager);

    final VariableDefinition vd = getVariableDefinition();

    getMockery().checking(new Expectations() {

      {
        // The variable definition must be asked its name at least once; an unsatisfied expectation
        // fails the test when the JMock runner checks the mockery.
        atLeast(1).of(vd).getName();
        will(returnValue("wmiEvents"));

      }
    });

  }

  @SuppressWarnings("serial")
  @Test
  public void testPollsManagerAndFireEventsWhileReadingEventsVariable() throws Exception
  {
    // LinkedHashMap keeps insertion order, so expectations are registered request1 then request2.
    // Example: three and two events give two records, with results formatted with 3 and 2.
    final Map<String, List<WmiEvent>> pollResults = new LinkedHashMap<String, List<WmiEvent>>() {

      {

        put("request1", new LinkedList<WmiEvent>() {

          {
            add(getMockery().mock(WmiEvent.class, "wmiEvent1"));
            add(getMockery().mock(WmiEvent.class, "wmiEvent2"));
            add(getMockery().mock(WmiEvent.class, "wmiEvent3"));
          }
        });

        put("request2", new LinkedList<WmiEvent>() {

          {
            add(getMockery().mock(WmiEvent.class, "wmiEvent4"));
            add(getMockery().mock(WmiEvent.class, "wmiEvent5"));
          }
        });

      }

    };

    Context eventContext = getMockery().mock(Context.class, "eventContext");
    getDriver().getService().setEventContext(eventContext);

    getMockery().checking(new Expectations() {

      {
        // Exactly one poll with the fixture's proxy is allowed; a second poll during the read
        // fails the test.
        oneOf(pollerManager).poll(getProxy());
        will(returnValue(pollResults));

        for (Map.Entry<String, List<WmiEvent>> resultEntry : pollResults.entrySet())
        {
          for (WmiEvent eachEvent : resultEntry.getValue())
          {
            // The expected context is whatever getWmiEventContext returns once eventContext has
            // been set above; each event must be fired exactly once with its own request name.
            oneOf(eachEvent).fireIn(getDriver().getService().getWmiEventContext(), resultEntry.getKey());
          }
        }

      }
    });

    DataTable resultTable = getDriver().readVariableValue(getVariableDefinition());

    Assert.assertEquals(pollResults.size(), resultTable.getRecordCount().intValue());

    for (DataRecord eachRecord : resultTable)
    {
      // A record naming a request absent from pollResults yields null here, and size() below
      // throws NullPointerException.
      List<WmiEvent> events = pollResults.get(eachRecord.getString("requestName"));

      String result = eachRecord.getString("result");

      Assert.assertEquals(MessageFormat.format(Lres.get().getString("eventsPollingResult"), events.size()), result);
    }

  }

}
