/*
 * createTableFromArray turns a primitive long array into one record for each element, with the
 * element in the first field, so record 1 holds 5.
 */
package com.renretec.linkserver.plugin.device.jmx;

import static org.junit.Assert.assertEquals;

import com.renretec.aggregate.common.datatable.DataTable;

import org.junit.Test;

public class TestJmxFormatConverter
{
  @Test
  public void testPrimitiveArrayBecomesTable()
  {
    DataTable table = FormatConverter.createTableFromArray(new long[] { 3, 5 });
    assertEquals(2, (int) table.getRecordCount());
    assertEquals(5L, ((Number) table.getRecord(1).getValue(0)).longValue());
  }
}
