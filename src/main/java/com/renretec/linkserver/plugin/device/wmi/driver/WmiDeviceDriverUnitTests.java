/*
 * JUnit tests of WmiDeviceDriver setup, run on the mock fixture built by the base class
 * constructor. Each test instance has already run setupDeviceContext once and connected the proxy
 * before any test method starts. One test checks that the query text evaluator resolves through
 * the same context manager and caller controller that the mocked device context returns. The other
 * runs the setup a second time under a fresh set of expectations.
 */
package com.renretec.linkserver.plugin.device.wmi.driver;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import com.renretec.linkserver.plugin.device.wmi.WmiDeviceDriver;
import com.renretec.linkserver.plugin.device.wmi.WmiService;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEvent;

import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The JMock runner checks after each test that every oneOf expectation was met, including those
 * set in the base constructor.
 */
@RunWith(JMock.class)
public class WmiDeviceDriverUnitTests extends WmiDeviceDriverMockTestCase {

  /**
   * Empty because the base constructor does all the setup.
   */
  public WmiDeviceDriverUnitTests() throws Exception {
  }

  @Test
  public void testHasCorrectQueryTextEvaluator() {
    Evaluator evaluator = getDriver().getService().getQueryTextEvaluator();
    Assert.assertNotNull(evaluator);

    ReferenceResolver resolver = evaluator.getDefaultResolver();
    // assertSame compares by identity, so the resolver must hold the very objects the stubs
    // return, not equal copies.
    Assert.assertSame(getDeviceContext().getContextManager(), resolver.getContextManager());
    Assert.assertSame(getDeviceContext().getCallerController(), resolver.getCallerController());
  }

  @Test
  public void testAddsConnectionPropertiesAndQueriesVariablesInDeviceContext() throws Exception {
    // The oneOf expectations from the constructor are already used up, so this second setup call
    // needs its own set. Each oneOf here must be met exactly once more.
    getMockery().checking(new Expectations() {
      {
        allowing(getDeviceContext()).getContextManager();
        will(returnValue(getContextManager()));
        allowing(getContextManager()).getCallerController();
        will(returnValue(getCallerController()));
        allowing(getDeviceContext()).getVariable("connectionProperties", getCallerController());
        will(returnValue(getConnectionProperties()));
        allowing(getDeviceContext()).getCallerController();
        will(returnValue(getCallerController()));
        allowing(getDeviceContext()).getVariable("queries", getCallerController());
        will(returnValue(getQueries()));
        allowing(getDeviceContext()).getVariable("eventQueries", getCallerController());
        will(returnValue(getEventQueriesDataTable()));

        oneOf(getDeviceContext()).addEventDefinition(WmiEvent.DEFINITION);
        allowing(getDeviceContext()).setDefaultSynchronizationPeriod(600000L);
        oneOf(getDeviceContext()).addVariableDefinition(getDriver().createConnectionPropertiesVariableDefinition());
        oneOf(getDeviceContext()).addVariableDefinition(WmiService.createQueriesVariableDefinition());
        oneOf(getDeviceContext()).addVariableDefinition(WmiService.createEventQueriesVariableDefinition());
        oneOf(getDeviceContext()).setDefaultSynchronizationOptions(with(equal("wmiEvents")), with(new SynchronizationOptionsWithPeriod(1200000L)));
        allowing(getDeviceContext()).setDeviceType("wmi");
        allowing(getDeviceContext()).getPath();
        will(returnValue("Mock Device Context"));
      }
    });
    
    getDriver().setupDeviceContext(getDeviceContext());
  }

  /**
   * Called from the base constructor during setUpExpectations, before this class's constructor
   * body runs, so it reads no instance state. It builds a one-record table with address "mock
   * address".
   */
  @Override
  public DataTable getConnectionProperties() {
    DataRecord record = new DataRecord(WmiDeviceDriver.VFT_CONNECTION_PROPERTIES);
    record.setValue("address", "mock address");
    return record.wrap();
  }
}
