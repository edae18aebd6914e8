/*
 * Shared base for WMI driver tests that builds a WmiDeviceDriver against jMock mocks of
 * DeviceContext and ContextManager. The constructor stores the mocks, and stubs the device context
 * to return fixed connection, query and event query tables and one caller controller. It then
 * expects the setup calls, runs setupDeviceContext and connects the driver's service to the proxy
 * from the parent test case. Helpers add rows to the queries table and read variable definitions
 * for one WMI class, finding them by name.
 */
package com.renretec.linkserver.plugin.device.wmi.driver;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;
import com.renretec.linkserver.action.FakeCallerController;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.device.wmi.WmiDeviceDriver;
import com.renretec.linkserver.plugin.device.wmi.WmiService;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxyToChaetalTestCase;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEvent;

import java.util.Collections;
import java.util.List;

import org.jmock.Expectations;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.Assert;

public class WmiDeviceDriverMockTestCase extends WmiProxyToChaetalTestCase {

  public static final String WIN32_LOCAL_TIME = "Win32_LocalTime";
  public static final String WIN32_PROCESS = "Win32_Process";
  public static final String WIN32_PROCESSOR = "Win32_Processor";
  public static final String WIN32_NTDOMAIN = "Win32_NTDomain";
  public static final String WIN32_PRODUCT = "Win32_Product";
  public static final String WIN32_PRINTER = "Win32_Printer";

  /**
   * Created lazily in getMockery, so every mock and expectation in a test instance goes through
   * one mockery.
   */
  private JUnit4Mockery mockery;
  private WmiDeviceDriver driver;
  private DeviceContext deviceContext;
  private ContextManager contextManager;
  /**
   * Built once on first use. The same instance is returned by the stubs and passed as the argument
   * in the getVariable expectations, so the driver's calls with it match.
   */
  private FakeCallerController callerController;
  /**
   * Cached so every eventQueries lookup returns the same table object. Rows the driver adds are
   * visible to the test.
   */
  private DataTable eventQueriesTable;

  /**
   * The mocks must be stored before setUpExpectations, which reaches them through the getters.
   */
  public WmiDeviceDriverMockTestCase() throws Exception {
    setDeviceContext(getMockery().mock(DeviceContext.class, "deviceContext"));
    setContextManager(getMockery().mock(ContextManager.class, "contextManager"));
    driver = new WmiDeviceDriver();
    setUpExpectations();
  }

  /**
   * allowing stubs may be called any number of times, and oneOf calls exactly once. The driver
   * must register the event definition and three variable definitions, and set "wmiEvents" options
   * with a 1200000 ms period. The expectations have to be in place before setupDeviceContext runs
   * below.
   */
  public void setUpExpectations() throws Exception {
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
        // The expected argument is a freshly created definition, so the match depends on
        // VariableDefinition equality.
        oneOf(getDeviceContext()).addVariableDefinition(getDriver().createConnectionPropertiesVariableDefinition());
        oneOf(getDeviceContext()).addVariableDefinition(WmiService.createQueriesVariableDefinition());
        oneOf(getDeviceContext()).addVariableDefinition(WmiService.createEventQueriesVariableDefinition());
        // The custom matcher checks only the period, so other fields of the options passed by the
        // driver are free.
        oneOf(getDeviceContext()).setDefaultSynchronizationOptions(with(equal("wmiEvents")), with(new SynchronizationOptionsWithPeriod(1200000L)));
        allowing(getDeviceContext()).setDeviceType("wmi");
        allowing(getDeviceContext()).getPath();
        will(returnValue("Mock Device Context"));
      }
    });
    
    getDriver().setupDeviceContext(getDeviceContext());
    // Connecting the proxy comes after setup, since the service is only used once the device
    // context is configured.
    getDriver().getService().setAndConnectProxy(getProxy());
  }

  /**
   * One record with only the address set, wrapped as a table. Any other fields keep whatever
   * defaults the format gives them.
   */
  public DataTable getConnectionProperties() {
    DataRecord record = new DataRecord(WmiDeviceDriver.VFT_CONNECTION_PROPERTIES);
    record.setValue("address", "mock address");
    return record.wrap();
  }

  public CallerController getCallerController() {
    if (callerController == null) {
      callerController = new FakeCallerController(new ServerCallerData());
    }
    return (callerController);
  }

  public ContextManager getContextManager() {
    return contextManager;
  }

  protected void setContextManager(ContextManager contextManager) {
    this.contextManager = contextManager;
  }

  /**
   * A new empty table on each call, unlike the cached event queries table.
   */
  public DataTable getQueries() {
    return new DataTable(WmiService.VFT_QUERIES);
  }

  public DataTable getEventQueriesDataTable() {
    if (eventQueriesTable == null) {
      eventQueriesTable = new DataTable(WmiService.VFT_EVENT_QUERIES);
    }
    return eventQueriesTable;
  }

  /**
   * The first call comes from the constructor, before any mock exists, so this must not depend on
   * other fields.
   */
  public JUnit4Mockery getMockery() {
    if (mockery == null) {
      mockery = new JUnit4Mockery() {
        {
          setImposteriser(ChaetalClassImposteriser.INSTANCE);
        }
      };
    }
    return mockery;
  }
  
  public WmiDeviceDriver getDriver() {
    return driver;
  }

  protected void setDeviceContext(DeviceContext deviceContext) {
    this.deviceContext = deviceContext;
  }

  public DeviceContext getDeviceContext() {
    return deviceContext;
  }

  /**
   * Appends a row to the service's "queries" requests table. The expression flag is stored as a
   * boxed Boolean.
   */
  protected void addRequest(String nameString, String descriptionString, boolean isExpressionBoolean, String queryString) throws ContextException {
    DataRecord record = getDriver().getService().getRequestsTable("queries").addRecord();
    record.setValue("name", nameString);
    record.setValue("description", descriptionString);
    record.setValue("expressions", new Boolean(isExpressionBoolean));
    record.setValue("query", queryString);
  }

  /**
   * Uses one asset whose name and description are both the given string, and picks the definition
   * at index 1 by position rather than by name.
   */
  public VariableDefinition fetchVariableDefiniton(String assetNameString) throws ContextException, DeviceException, DisconnectionException {
    return getDriver().readVariableDefinitions(Collections.singletonList(new DeviceAssetDefinition(assetNameString, assetNameString))).get(1);
  }

  public VariableDefinition fetchAndCheckVariableDefinition(String assetName) throws ContextException, DeviceException, DisconnectionException {

    List<VariableDefinition> variableDefinitions = getDriver().readVariableDefinitions(Collections.singletonList(new DeviceAssetDefinition(assetName, assetName)));
    // One asset is expected to yield exactly two definitions. The class's definition is then found
    // by name, and its description and group are checked.
    Assert.assertEquals(2, variableDefinitions.size());
    VariableDefinition definition = findVariableDefinition(assetName, variableDefinitions);
    Assert.assertEquals(assetName, definition.getName());
    Assert.assertEquals(assetName, definition.getDescription());
    Assert.assertEquals(WmiService.GROUP_CLASSES, definition.getGroup());
    return definition;
  }

  /**
   * Same read as above, but only asserts that a definition with the class name exists.
   */
  protected VariableDefinition acquireVariableDefinition(String className) throws ContextException, DeviceException, DisconnectionException {
    List<VariableDefinition> variableDefinitions = getDriver().readVariableDefinitions(Collections.singletonList(new DeviceAssetDefinition(className, className)));
    return findVariableDefinition(className, variableDefinitions);
  }

  /**
   * Linear scan that keeps the first definition whose name matches exactly. An empty list or no
   * match fails the assertion, so the result is never null.
   */
  public static VariableDefinition findVariableDefinition(String variableName, List<VariableDefinition> variableDefinitions) {
    VariableDefinition definition = null;
    for (VariableDefinition each : variableDefinitions) {
      if (each.getName().equals(variableName)) {
        definition = each;
        break;
      }
    }
    Assert.assertNotNull("Unable to acquire variable definition for " + variableName, definition);
    return definition;
  }
}
