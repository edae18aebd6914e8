/*
 * Verifies reading a variable in the classes group. The driver looks up the class by the
 * definition's name, fetches all its instances, and builds a table in the definition's format by
 * letting each instance add itself. Three mocked instances are paired with three prepared records.
 * A custom action stands in for each instance's addTo and appends that instance's record. The test
 * then checks that the table holds exactly those records, in order.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.variables;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.wmi.WmiService;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;
import com.renretec.linkserver.plugin.device.wmi.driver.DataTableFormatMatcher;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jinterop.dcom.core.JIVariant;
import org.jmock.Expectations;
import org.jmock.api.Invocation;
import org.jmock.integration.junit4.JMock;
import org.jmock.lib.action.CustomAction;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMock.class)
public class WmiDeviceDriverReadingVariableMockTests extends WmiDeviceDriverReadingVariableMockTestCase {

  List<DataRecord> expectedRecords;
  
  Map<SWbemObject, DataRecord> instancesAndResults;
  
  TableFormat expectedFormat = new TableFormat();

  public WmiDeviceDriverReadingVariableMockTests() throws Exception {
    expectedFormat.setUnresizable(true);
    expectedRecords = new LinkedList<DataRecord>() {{
      add(new DataRecord());
      add(new DataRecord());
      add(new DataRecord());
    }};
    // LinkedHashMap keeps insertion order. Both the instance list returned by
    // requestAllInstancesOf and the expected record order therefore run from wmiObject1 to
    // wmiObject3.
    instancesAndResults = new LinkedHashMap<SWbemObject, DataRecord>() {{
      put(getMockery().mock(SWbemObject.class, "wmiObject1"), expectedRecords.get(0));
      put(getMockery().mock(SWbemObject.class, "wmiObject2"), expectedRecords.get(1));
      put(getMockery().mock(SWbemObject.class, "wmiObject3"), expectedRecords.get(2));
    }};
  }
  
  @Test
  public void testGetsWmiObjectAndConvertsToDataTable() throws Exception {
    getMockery().checking(new Expectations() {
      {
        oneOf(getVariableDefinition()).getGroup(); will(returnValue(WmiService.GROUP_CLASSES));
        // atLeast(1) lets the driver read the name several times, for example once for the class
        // lookup and once for the instance query.
        atLeast(1).of(getVariableDefinition()).getName(); will(returnValue("className"));
        oneOf(getProxy()).requestClassOrNull("className");
        will(returnValue(new SWbemObject(new WmiVariant(new JIVariant(0)))));
        oneOf(getProxy()).requestAllInstancesOf("className");
        will(returnValue(new LinkedList<>(instancesAndResults.keySet())));
        
        oneOf(getVariableDefinition()).getFormat(); will(returnValue(expectedFormat));
        for(final WmiObject eachInstance : instancesAndResults.keySet()) {
          // Each instance must be asked exactly once to add itself to a table that
          // DataTableFormatMatcher accepts against expectedFormat.
          oneOf(eachInstance).addTo(with(new DataTableFormatMatcher(expectedFormat)));
          will(new AddWmiObjectToTable(eachInstance));
        }
      }
    });
    DataTable actualTable = getDriver().readVariableValue(getVariableDefinition());
    Assert.assertEquals(expectedFormat, actualTable.getFormat());
    // With three instances, the table must hold exactly three records.
    Assert.assertEquals(instancesAndResults.size(), actualTable.getRecordCount().intValue());
    for(int i = 0; i < instancesAndResults.size(); i++) {
      Assert.assertSame(expectedRecords.get(i), actualTable.getRecord(i));
    }
  }
  
  /**
   * Replaces the mocked addTo for one instance. It looks up that instance's prepared record and
   * appends it to the DataTable passed as the first argument.
   */
  final class AddWmiObjectToTable extends CustomAction {

    private final WmiObject object;
    
    AddWmiObjectToTable(WmiObject aWmiObject) {
      super("Adding WMI class instance as record to a table");
      object = aWmiObject;
    }

    @Override
    public Object invoke(Invocation invocation) throws Throwable {
      ((DataTable) invocation.getParameter(0)).addRecord(instancesAndResults.get(object));
      return null;
    }
  }
}
