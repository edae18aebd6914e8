/*
 * Checks how the driver reacts when an access setting changes. An unknown setting name must touch
 * no mock, while "eventQueries" must pass the event queries table, the proxy and the service's
 * query text evaluator to the poller manager's update exactly once.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.events;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.wmi.driver.variables.WmiDeviceDriverReadingVariableMockTestCase;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEventPollerManager;

import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMock.class)
public class WmiDeviceDriverPollerManagementTests extends WmiDeviceDriverReadingVariableMockTestCase
{

  protected String requestName = "wmiEventRequestName";
  protected String requestDescription = "WMI Event Request Description";
  protected String requestText  = "SELECT something FROM somebody";

  public WmiDeviceDriverPollerManagementTests() throws Exception
  {
    super();
  }

  @Test
  public void testDoesNothingWhenUnknownVariableIsUpdated() throws Exception
  {
    // Empty expectations: any call on a mock during the update fails the test.
    getMockery().checking(new Expectations() {
      // nothing
    });

    getDriver().accessSettingUpdated("abracadabra");
  }

  @Test
  public void testUpdatesPollerManagerWhenEventQueriesVariableIsUpdated() throws Exception
  {

    final WmiEventPollerManager pollerManager = getMockery().mock(WmiEventPollerManager.class, "pollersManager");

    // The mock replaces the service's poller manager before the setting change, so the update call
    // lands on it.
    getDriver().getService().setPollersManager(pollerManager);

    final DataTable eventQueriesTable = getEventQueriesDataTable();

    getMockery().checking(new Expectations() {

      {
        // same() matches by identity, so the driver must pass these very objects, not equal
        // copies.
        oneOf(pollerManager).update(with(same(eventQueriesTable)), with(same(getProxy())), with(same(getDriver()
                .getService().getQueryTextEvaluator())));
      }
    });

    // Only the setting name is passed; the driver must find the table itself.
    getDriver().accessSettingUpdated("eventQueries");

  }

}
