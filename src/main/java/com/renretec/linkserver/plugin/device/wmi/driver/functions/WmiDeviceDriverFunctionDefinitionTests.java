/*
 * Tests how the WMI device driver turns the methods of a WMI class into function definitions and
 * how it executes them. The first two tests stub the device context so that reading the class
 * variable returns what the driver's own service fetches for that class. They then check the
 * names, descriptions and groups, and for printers also the path input field. The other tests
 * build a definition straight from a class method through the proxy, run it through the driver,
 * then fetch the test printer again to see the effect.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.functions;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.linkserver.plugin.device.wmi.WmiService;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.methods.SWbemMethodListTests;
import com.renretec.linkserver.plugin.device.wmi.basics.methods.SWbemPrinterMethodCallingTests;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.driver.WmiDeviceDriverMockTestCase;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jmock.Expectations;
import org.junit.Assert;
import org.junit.Test;

public class WmiDeviceDriverFunctionDefinitionTests extends WmiDeviceDriverMockTestCase {

  public WmiDeviceDriverFunctionDefinitionTests() throws Exception {
    super();
  }

  @Test
  public void testProcess() throws Exception {
    // Allowing getVariable for any caller lets readFunctionDefinitions look up the class
    // instances; the returned value is computed once, from the real service, when the expectation
    // is declared.
    getMockery().checking(new Expectations() {

      {
        allowing(getDeviceContext()).getVariable(with(equal("Win32_Process")),
            with(any(CallerController.class)));
        will(returnValue(getDriver().getService().fetchClassInstanceVariableValue(getDriver().getService().createVariableDefinitionForClass("Win32_Process"))));
      }
    });

    // The asset definition passes the class name as both its id and its description.
    List<FunctionDefinition> definitions = getDriver().readFunctionDefinitions(
        Collections.singletonList(new DeviceAssetDefinition("Win32_Process", "Win32_Process")));
    Assert.assertThat(definitions, new FunctionDefinitionNamesMatcher(SWbemMethodListTests.METHODS_WIN32_PROCESS));
    // Only the first definition is checked for description and group in this test.
    FunctionDefinition definition = definitions.get(0);
    Assert.assertEquals(definition.getName(), definition.getDescription());
    // The expected group is "remote" and the class name joined by a pipe.
    Assert.assertEquals("remote|Win32_Process", definition.getGroup());
  }

  @Test
  public void testPrinter() throws Exception {
    getMockery().checking(new Expectations() {

      {
        allowing(getDeviceContext()).getVariable(with(equal("Win32_Printer")),
            with(any(CallerController.class)));
        will(returnValue(getDriver().getService().fetchClassInstanceVariableValue(getDriver().getService().createVariableDefinitionForClass("Win32_Printer"))));
      }
    });

    List<FunctionDefinition> definitions = getDriver().readFunctionDefinitions(
        Collections.singletonList(new DeviceAssetDefinition("Win32_Printer", "Win32_Printer")));
    Assert.assertThat(definitions, new FunctionDefinitionNamesMatcher(SWbemMethodListTests.METHODS_WIN32_PRINTER));
    for (FunctionDefinition eachDefinition : definitions) {
      Assert.assertEquals(eachDefinition.getName(), eachDefinition.getDescription());
      Assert.assertEquals("remote|Win32_Printer", eachDefinition.getGroup());
      TableFormat inputFormat = eachDefinition.getInputFormat();
      FieldFormat pathFieldFormat = inputFormat.getField("path");
      // The expected path field starts from a clone of the service's shared path format. It then
      // gets selection values for every current printer instance, is made extendable so other
      // paths can be entered, and is marked as a key field that is not read-only.
      FieldFormat expectedFormat = WmiService.FF_PATH.clone();
      SWbemObject wmiClass = getProxy().requestClass("Win32_Printer");
      expectedFormat.setSelectionValues(buildObjectPathSelectionValues(wmiClass)).setExtendableSelectionValues(true);
      expectedFormat.setKeyField(true);
      expectedFormat.setReadonly(false);
      Assert.assertEquals(expectedFormat, pathFieldFormat);
    }
  }

  @Test
  public void testPauseAndResumePrinter() throws Exception {
    WmiObject wmiClass = getProxy().requestClass("Win32_Printer");
    String group = ContextUtils.createGroup("remote", "Win32_Printer");
    // The definition is built from the class method with null as its first argument and the same
    // group string the driver's definitions carry.
    FunctionDefinition definition = wmiClass.getMethod("Pause").buildFunctionDefinition(null, getProxy(), group);
    DataTable parametersDataTable = new DataTable(definition.getInputFormat());
    // The only input record holds the relative path of the test printer.
    parametersDataTable.addRecord(SWbemPrinterMethodCallingTests.obtainTestPrinter(getProxy()).getPath().getRelativePath());
    getDriver().executeFunction(definition, parametersDataTable);
    WmiObject printer = SWbemPrinterMethodCallingTests.obtainTestPrinter(getProxy());
    // The printer is fetched again so the status is read fresh; after Pause it must be 1.
    Assert.assertEquals(1, (int) printer.createIntegerProperty("PrinterStatus").get());
    definition = wmiClass.getMethod("Resume").buildFunctionDefinition(null, getProxy(), group);
    parametersDataTable = new DataTable(definition.getInputFormat());
    // Resume is given the path property instead of the relative path, so both forms of object path
    // are tried as input.
    parametersDataTable.addRecord(SWbemPrinterMethodCallingTests.obtainTestPrinter(getProxy()).getPath().getPathProperty());
    getDriver().executeFunction(definition, parametersDataTable);
    printer = SWbemPrinterMethodCallingTests.obtainTestPrinter(getProxy());
    // After Resume the status must be 3.
    Assert.assertEquals(3, (int) printer.createIntegerProperty("PrinterStatus").get());
  }

  @Test
  public void testRenamePrinter() throws Exception {
    String newName = "test_RENAMED";
    WmiObject wmiClass = getProxy().requestClass("Win32_Printer");
    String group = ContextUtils.createGroup("remote", "Win32_Printer");
    FunctionDefinition definition = wmiClass.getMethod("RenamePrinter").buildFunctionDefinition(null,
        getProxy(), group);
    DataTable parametersDataTable = new DataTable(definition.getInputFormat());
    // The record holds the printer path followed by the new name.
    parametersDataTable.addRecord(SWbemPrinterMethodCallingTests.obtainTestPrinter(getProxy()).getPath().getRelativePath(),
        newName);
    getDriver().executeFunction(definition, parametersDataTable);
    // The printer is looked up by its new name to confirm the rename happened.
    WmiObject printer = SWbemPrinterMethodCallingTests.obtainPrinter(newName, getProxy());
    Assert.assertEquals(newName, printer.createStringProperty("Name").get());
    DataTable parametersDataTable1 = new DataTable(definition.getInputFormat());
    // Renames the printer back to "test" using the path property of the renamed object, which the
    // final lookup and assertion confirm.
    parametersDataTable1.addRecord(printer.getPath().getPathProperty(), "test");
    getDriver().executeFunction(definition, parametersDataTable1);
    printer = SWbemPrinterMethodCallingTests.obtainTestPrinter(getProxy());
    Assert.assertEquals("test", printer.createStringProperty("Name").get());
  }

  /**
   * Maps the relative path of each instance of the class to itself, giving the selection values
   * the path field should offer; a class with no instances gives an empty map.
   */
  public Map<String, String> buildObjectPathSelectionValues(SWbemObject classSWbemObject) throws WmiException {
    Map<String, String> objectPathSelectionValues = new HashMap<String, String>();
    List<SWbemObject> instances = getProxy().requestAllInstancesOf(classSWbemObject.getClassName());
    for (SWbemObject each : instances) {
      String path = each.getPath().getRelativePath();
      objectPathSelectionValues.put(path, path);
    }
    return objectPathSelectionValues;
  }
}
