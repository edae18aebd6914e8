/*
 * Tests the WMI device driver's readVariableValue along three paths: reading a WMI class by name,
 * executing a stored WQL request, and evaluating a request whose query is an expression before it
 * runs. The class and plain-request tests read real data from the queried host and assert on
 * values particular to that machine. Each request test first registers the request with addRequest
 * and then reads a definition carrying the same name. The last test puts a mocked proxy and
 * evaluator on the driver's service before reading, and it declares the device context calls
 * expected during driver setup, so jMock rejects any call it was not told about.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.variables;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.plugin.device.wmi.WmiService;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;
import com.renretec.linkserver.plugin.device.wmi.driver.DataTableFormatMatcher;
import com.renretec.linkserver.plugin.device.wmi.driver.SynchronizationOptionsWithPeriod;
import com.renretec.linkserver.plugin.device.wmi.driver.WmiDeviceDriverMockTestCase;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jmock.Expectations;
import org.junit.Assert;
import org.junit.Test;

/**
 * Gets the driver, device context, mockery and request helpers from WmiDeviceDriverMockTestCase.
 */
public class WmiDeviceDriverReadingVariableValueTests extends WmiDeviceDriverMockTestCase {
  
  public WmiDeviceDriverReadingVariableValueTests() throws Exception {
  }
  
  @Test
  public void test_Win32_Process() throws ContextException, DeviceException, DisconnectionException{
    // The definition for the class name comes from acquireVariableDefinition in readValueOf, so
    // this test covers the class-lookup path.
    DataTable actualResult = readValueOf("Win32_Process");
    checkResultsFor_Win32_Process(actualResult);
  }
  
  @Test
  public void test_Win32_Processor() throws ContextException, DeviceException, DisconnectionException{
    // Only the record count is checked, because the processor's property values depend on the
    // host.
    DataTable actualResult = readValueOf("Win32_Processor");
    Assert.assertNotNull(actualResult);
    // Expects exactly one processor instance on the queried host.
    Assert.assertEquals(1, actualResult.getRecordCount().intValue());
  }
  
  @Test
  public void testArray() throws ContextException, DeviceException, DisconnectionException {
    // This class is read because its EventQueryList property holds an array, which exercises the
    // nested-table conversion.
    DataTable actualResult = readValueOf("__EventProviderRegistration");
    Assert.assertNotNull(actualResult);
    // The counts of 13 registrations and 2 queries in the first record reflect the queried host's
    // WMI repository.
    Assert.assertEquals(13, actualResult.getRecordCount().intValue());
    // The nested-table checks look only at the first registration record.
    DataRecord actualRecord = actualResult.getRecord(0);
    DataTable actualValue = actualRecord.getDataTable("EventQueryList");
    Assert.assertEquals(1, actualValue.getFieldCount());
    // An array property comes back as a nested one-column table whose field type is 83, the
    // character 'S' (string).
    Assert.assertEquals(83, actualValue.getFormat(0).getType());
    Assert.assertEquals(2, actualValue.getRecordCount().intValue());
    Assert.assertNotNull(actualValue.getRecord(0).getString(0));
    Assert.assertNotNull(actualValue.getRecord(1).getString(0));
  }
  
  @Test
  public void testExecutesRequest() throws Exception {
    String requestName = "wqlRequest";
    // The description repeats the name, and the false flag marks the query as plain WQL that runs
    // without evaluation, unlike the true flag in the expression test.
    addRequest(requestName, requestName, false, "select * from Win32_Process");
    // The definition's name must equal the registered request name, and the requests group marks
    // it as a stored request rather than a class name.
    VariableDefinition definition = 
        new VariableDefinition(requestName, null, true, false, "", WmiService.GROUP_REQUESTS);
    DataTable actualResult = getDriver().readVariableValue(definition);
    // The Win32_Process checks are reused because the query selects every property of that class.
    checkResultsFor_Win32_Process(actualResult);
  }
  
  @Test
  public void testExecutesRequestWithSelectedProperties() throws Exception {
    String requestName = "wqlRequest";
    String fieldName = "Caption";
    // The built query is "SELECT Caption FROM Win32_Processor", so the result should hold one
    // record.
    addRequest(
        requestName, requestName, false, 
        new StringBuilder("SELECT ").append(fieldName).append(" FROM ").append("Win32_Processor").toString());
    VariableDefinition definition = 
        new VariableDefinition(requestName, null, true, false, "", WmiService.GROUP_REQUESTS);
    DataTable actualResult = getDriver().readVariableValue(definition);
    Assert.assertNotNull(actualResult);
    // Query results must also come back with an unresizable format, just as class reads do.
    Assert.assertTrue(actualResult.getFormat().isUnresizable());
    Assert.assertEquals(1, actualResult.getRecordCount().intValue());
    DataRecord actualRecord = actualResult.getRecord(0);
    // Only Caption is selected, yet two fields are expected, so the result carries one extra field
    // beyond the selected property.
    Assert.assertEquals(2, actualRecord.getFieldCount());
    // The expected processor caption is specific to the queried host.
    Assert.assertEquals("Intel64 Family 6 Model 15 Stepping 10", actualRecord.getString(fieldName));
  }
  
  @Test
  public void testUsesQueryTextEvaluatorWhenQueryIsExpression() throws Exception {
    String requestName = "requestName";
    String requestDescription = "requestDescription";
    String queryWithExpressions = "something";
    String evaluatedQueryText = "SELECT something FROM somewhere";
    // The true flag marks the query text as an expression, so the driver has to evaluate it before
    // executing it.
    addRequest(requestName, requestDescription, true, queryWithExpressions);
    // Swaps in a mocked proxy and evaluator so the test can check that the evaluated text, not the
    // raw expression, reaches executeQuery.
    final WmiProxy wmiProxy = getMockery().mock(WmiProxy.class, "wmiProxy");
    // The mocked proxy must be set before the read so that the driver queries it and not a real
    // connection.
    getDriver().getService().setWmiProxy(wmiProxy);
    Evaluator evaluator = getMockery().mock(Evaluator.class, "queryTextEvaluator");
    getDriver().getService().setQueryTextEvaluator(evaluator);
    final SWbemObject resultObject = getMockery().mock(SWbemObject.class, "resultObject");
    // allowing permits any number of calls, while oneOf requires exactly one, so the event and
    // variable definitions and the wmiEvents synchronization options each have to be registered
    // once.
    Expectations expectations = new Expectations() {{
      allowing(getDeviceContext()).getContextManager(); will(returnValue(getContextManager()));
      allowing(getContextManager()).getCallerController(); will(returnValue(getCallerController()));
      allowing(getDeviceContext()).getVariable("connectionProperties", getCallerController());
      will(returnValue(getConnectionProperties()));
      allowing(getDeviceContext()).getCallerController(); will(returnValue(getCallerController()));
      allowing(getDeviceContext()).getVariable("queries", getCallerController()); will(returnValue(getQueries()));
      allowing(getDeviceContext()).getVariable("eventQueries", getCallerController());
      will(returnValue(getEventQueriesDataTable()));
      oneOf(getDeviceContext()).addEventDefinition(WmiEvent.DEFINITION);
      // Periods are in milliseconds: 600000 is 10 minutes by default, and 1200000 is 20 minutes
      // for the events variable.
      allowing(getDeviceContext()).setDefaultSynchronizationPeriod(600000L);
      oneOf(getDeviceContext()).addVariableDefinition(getDriver().createConnectionPropertiesVariableDefinition());
      oneOf(getDeviceContext()).addVariableDefinition(WmiService.createQueriesVariableDefinition());
      oneOf(getDeviceContext()).addVariableDefinition(WmiService.createEventQueriesVariableDefinition());
      oneOf(getDeviceContext()).setDefaultSynchronizationOptions(
          with(equal("wmiEvents")), 
          with(new SynchronizationOptionsWithPeriod(1200000L)));
      allowing(getDeviceContext()).setDeviceType("wmi");
      allowing(getDeviceContext()).getPath(); will(returnValue("Mock Device Context"));
    }};
    // The mocked proxy reports itself as connected on every check.
    expectations.allowing(wmiProxy).isConnected();
    expectations.will(Expectations.returnValue(true));
    // The evaluator must get the raw query text wrapped in an Expression exactly once, and the
    // evaluated string it returns is the text the driver should run.
    expectations.oneOf(evaluator).evaluateToString(new Expression(queryWithExpressions));
    expectations.will(Expectations.returnValue(evaluatedQueryText));
    // executeQuery is expected only with the evaluated text, so passing the raw expression text
    // would be an unexpected invocation.
    expectations.oneOf(wmiProxy).executeQuery(evaluatedQueryText);
    expectations.will(Expectations.returnValue(Collections.singletonList(resultObject)));
    // The result table's format comes from the single result object and the proxy, and addTo is
    // then matched against that same format.
    expectations.oneOf(resultObject).buildTableFormat(wmiProxy);
    TableFormat expectedFormat = new TableFormat();
    expectations.will(Expectations.returnValue(expectedFormat));
    expectations.oneOf(resultObject).
        addTo((DataTable) expectations.with(new DataTableFormatMatcher(expectedFormat)));
    getMockery().checking(expectations);
    // The returned table is not inspected; the test depends only on the mock expectations.
    getDriver().readVariableValue(
        new VariableDefinition(requestName, null, true, false));
  }

  /**
   * Shared by the class tests, so a change to how class definitions are acquired affects all of
   * them.
   */
  protected DataTable readValueOf(String className) throws ContextException, DeviceException, DisconnectionException{
    VariableDefinition definition = acquireVariableDefinition(className);
    DataTable actualResult = getDriver().readVariableValue(definition);
    return actualResult;
  }
  
  /**
   * Asserts on the first process record, whose values are particular to the queried host.
   */
  protected void checkResultsFor_Win32_Process(DataTable actualResult) {
    Assert.assertNotNull(actualResult);
    // The result rows must not be resizable by the user.
    Assert.assertTrue(actualResult.getFormat().isUnresizable());
    DataRecord actualRecord = actualResult.getRecord(0);
    Map<String, Object> expectedValues = new HashMap<String, Object>() {
        {
          put("Caption", "System Idle Process");
          // Null entries assert that the property is present in the record with a null value.
          put("CommandLine", null);
          put("CreationClassName", "Win32_Process");
          put("CreationDate", null);
          // Handle is expected as the string "0", not a number.
          put("Handle", "0");
        }
      };
    // The assertion message names the property, so a failure shows which value differed.
    for(Map.Entry<String, Object> each : expectedValues.entrySet()) {
        Assert.assertEquals("Value of " + each.getKey(), each.getValue(), actualRecord.getValue(each.getKey()));
      }
    Assert.assertNotNull(actualRecord.getValue("KernelModeTime"));
    // KernelModeTime varies between reads, so only its presence and its Long type are checked.
    Assert.assertEquals(Long.class, actualRecord.getValue("KernelModeTime").getClass());
    // WorkingSetSize must come back as a Long equal to 24576; a value of any other type fails even
    // when the number matches.
    Assert.assertEquals(Long.valueOf(24576), actualRecord.getValue("WorkingSetSize"));
  }
}
