/*
 * Shared fixture for poller manager tests: a real WmiEventPollerManager under test, a request
 * name, text and null description, and a jMock mockery. JUnit builds a new instance for each test
 * method, so every test starts with an empty manager.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.events;

import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxyToChaetalTestCase;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEventPollerManager;

import org.jmock.integration.junit4.JUnit4Mockery;

public class WmiEventPollerManagerTestCase extends WmiProxyToChaetalTestCase
{

  protected String requestName        = "wmiEventRequestName";
  protected String requestDescription = null;
  protected String requestText        = "SELECT something FROM somebody";

  /**
   * Real manager, not a mock; tests drive it through putPoller, update, get and poll.
   */
  protected WmiEventPollerManager pollerManager = new WmiEventPollerManager();

  protected JUnit4Mockery mockery       = new JUnit4Mockery() {

    {
      // The imposteriser is set when the mockery is built, before any subclass field such as
      // newPoller calls mock().
      setImposteriser(ChaetalClassImposteriser.INSTANCE);
    }
  };

  public WmiEventPollerManagerTestCase() throws Exception
  {
    super();
  }

}
