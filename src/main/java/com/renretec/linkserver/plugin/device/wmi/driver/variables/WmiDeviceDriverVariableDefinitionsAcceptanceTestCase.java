/*
 * Shared helpers for tests that inspect the table formats of variable definitions produced by the
 * mocked driver. The helpers flatten a format into a list of its field names or a name-to-type
 * map. They also assert that a named field holds a nested table whose single field has a given
 * type.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.variables;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.wmi.driver.WmiDeviceDriverMockTestCase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Assert;

public class WmiDeviceDriverVariableDefinitionsAcceptanceTestCase extends WmiDeviceDriverMockTestCase {
  
  public WmiDeviceDriverVariableDefinitionsAcceptanceTestCase() throws Exception {
  }
  
  /**
   * Names keep the format's iteration order, and repeated names are kept as well.
   */
  protected List<String> getFieldNames(TableFormat format) {
    List<String> actualFieldNames = new LinkedList<>();
    for(FieldFormat each : format) {
      actualFieldNames.add(each.getName());
    }
    return actualFieldNames;
  }

  /**
   * A HashMap drops field order, and a repeated name keeps only the type of the last field with
   * that name.
   */
  protected Map<String, Character> getFieldTypesByName(TableFormat format) {
    Map<String, Character> typesByName = new HashMap<>();
    for(FieldFormat each : format) {
      typesByName.put(each.getName(), each.getType());
    }
    return typesByName;
  }

  /**
   * The expected type character is checked against the nested table's only field, not against the
   * outer field. The outer field must be a table type whose default value is a DataTable.
   */
  protected void checkFieldNamedIsIn(String fieldNameString, char fieldTypeChar, TableFormat aTableFormat) {
    FieldFormat field = aTableFormat.getField(fieldNameString);
    // 84 is the 'T' (data table) field type
    Assert.assertEquals(84L, field.getType());
    Assert.assertEquals(DataTable.class, field.getDefaultValue().getClass());
    DataTable innerDataTable = (DataTable) field.getDefaultValue();
    TableFormat innerTableFormat = innerDataTable.getFormat();
    Assert.assertEquals(1, innerTableFormat.getFieldCount());
    Assert.assertEquals(fieldTypeChar, innerTableFormat.getField(0).getType());
  }
}
