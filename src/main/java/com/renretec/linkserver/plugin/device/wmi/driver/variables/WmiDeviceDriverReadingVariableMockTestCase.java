/*
 * Base for tests that read a variable through the driver with a mocked WMI proxy. The proxy must
 * connect exactly once and reports itself connected whenever asked. Subclasses add their own
 * expectations and share one lazily created mock variable definition.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.variables;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;
import com.renretec.linkserver.plugin.device.wmi.driver.WmiDeviceDriverMockTestCase;

import org.jmock.Expectations;

public class WmiDeviceDriverReadingVariableMockTestCase extends WmiDeviceDriverMockTestCase {
  
  protected VariableDefinition variableDefinition;
  
  public WmiDeviceDriverReadingVariableMockTestCase() throws Exception {
  }
  
  @Override
  protected WmiProxy createProxy() {
    return getMockery().mock(WmiProxy.class, "wmiProxy");
  }
  
  @Override
  public void setUpExpectations() throws Exception {
    getMockery().checking(new Expectations() {{
      oneOf(getProxy()).connect();
      allowing(getProxy()).isConnected(); will(returnValue(true));
    }});
    // The proxy expectations are registered before the base class adds its own.
    super.setUpExpectations();
  }
  
  protected VariableDefinition getVariableDefinition() {
    // Created on first use and then reused, so the expectations and the driver see the same mock
    // within one test.
    if(null == variableDefinition) {
      variableDefinition = getMockery().mock(VariableDefinition.class, "definition");
    }
    return variableDefinition;
  }
}
