/*
 * Checks how the poller manager's update reconciles its pollers with an event queries table. A row
 * whose name has no poller yields a new poller from the proxy; a poller whose request text differs
 * from the row is replaced by a new one; one with the same text is kept; a poller whose name is
 * missing from the table is removed. Each row holds name, description, a boolean flag and the
 * request text.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.events;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.wmi.WmiService;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEventPoller;

import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMock.class)
public class WmiEventPollerManagerUpdatingTests extends WmiEventPollerManagerTestCase
{

  /**
   * Initialized after the superclass fields, so the mockery already has its imposteriser.
   */
  protected WmiEventPoller newPoller = mockery.mock(WmiEventPoller.class, "poller");

  public WmiEventPollerManagerUpdatingTests() throws Exception
  {
    super();
    // Any number of getName calls on newPoller is allowed, set once per test instance in the
    // constructor.
    mockery.checking(new Expectations() {

      {
        allowing(newPoller).getName();
        will(returnValue(requestName));
      }
    });
  }

  @Test
  public void testAddsNewPoller() throws Exception
  {
    // The table uses the service's event queries format, so the record below must match its column
    // order.
    DataTable eventQueriesTable = new DataTable(WmiService.VFT_EVENT_QUERIES);

    eventQueriesTable.addRecord(new Object[] { requestName, "some description", Boolean.valueOf(false), requestText });

    final WmiProxy wmiProxy = mockery.mock(WmiProxy.class, "wmiProxy");

    mockery.checking(new Expectations() {

      {
        // The manager must build the poller from the row's name and text exactly once.
        oneOf(wmiProxy).createPoller(requestName, requestText);
        will(returnValue(newPoller));
      }
    });

    // Null is passed as the third argument, the slot that receives the query text evaluator in the
    // driver test.
    pollerManager.update(eventQueriesTable, wmiProxy, null);

    Assert.assertSame(newPoller, pollerManager.get(requestName));
  }

  @Test
  public void testCreatesNewPollerIfTextChanged() throws Exception
  {
    DataTable eventQueriesTable = new DataTable(WmiService.VFT_EVENT_QUERIES);

    eventQueriesTable.addRecord(new Object[] { requestName, "some description", Boolean.valueOf(false), requestText });

    final WmiProxy wmiProxy = mockery.mock(WmiProxy.class, "wmiProxy");

    final WmiEventPoller oldPoller = mockery.mock(WmiEventPoller.class, "oldPoller");

    mockery.checking(new Expectations() {

      {
        // One getName call is used by putPoller below; getRequest returns altered text, so the
        // row's text no longer matches.
        oneOf(oldPoller).getName();
        will(returnValue(requestName));
        oneOf(oldPoller).getRequest();
        will(returnValue(requestText + "modified"));

        // Because the text differs, a new poller must be created; without this expectation the
        // test would fail.
        oneOf(wmiProxy).createPoller(requestName, requestText);
        will(returnValue(newPoller));
      }
    });

    // Putting the old poller here spends its single allowed getName call.
    pollerManager.putPoller(oldPoller);

    pollerManager.update(eventQueriesTable, wmiProxy, null);

    Assert.assertSame(newPoller, pollerManager.get(requestName));
  }

  @Test
  public void testRetainsOldPollerIfTextChanged() throws Exception
  {
    DataTable eventQueriesTable = new DataTable(WmiService.VFT_EVENT_QUERIES);

    eventQueriesTable.addRecord(new Object[] { requestName, "some description", Boolean.valueOf(false), requestText });

    final WmiProxy wmiProxy = mockery.mock(WmiProxy.class, "wmiProxy");

    final WmiEventPoller oldPoller = mockery.mock(WmiEventPoller.class, "oldPoller");

    mockery.checking(new Expectations() {

      {
        // getRequest returns the same text, and no createPoller expectation exists, so any call to
        // create a poller fails the test.
        oneOf(oldPoller).getName();
        will(returnValue(requestName));
        oneOf(oldPoller).getRequest();
        will(returnValue(requestText));
      }
    });

    pollerManager.putPoller(oldPoller);

    pollerManager.update(eventQueriesTable, wmiProxy, null);

    // The manager must keep the old instance, not a fresh one.
    Assert.assertSame(oldPoller, pollerManager.get(requestName));
  }

  @Test
  public void testRemovesMissingPollersWhenEventQueriesVariableIsUpdated() throws Exception
  {
    // An empty table means every registered poller is absent from it.
    DataTable eventQueriesTable = new DataTable(WmiService.VFT_EVENT_QUERIES);

    final WmiProxy wmiProxy = mockery.mock(WmiProxy.class, "wmiProxy");

    final WmiEventPoller oldPoller = mockery.mock(WmiEventPoller.class, "oldPoller");

    mockery.checking(new Expectations() {

      {
        // Only getName is allowed; the manager must drop the poller without calling anything else
        // on it.
        oneOf(oldPoller).getName();
        will(returnValue(requestName));
      }
    });

    pollerManager.putPoller(oldPoller);

    pollerManager.update(eventQueriesTable, wmiProxy, null);

    // The name must no longer resolve to a poller.
    Assert.assertNull(pollerManager.get(requestName));
  }

}
