/*
 * Converts JIVariant values with constructDataTable and checks the shape and values of the
 * resulting tables.
 */
package com.renretec.linkserver.plugin.device.opc;

import static org.junit.Assert.assertEquals;

import com.renretec.aggregate.common.datatable.DataTable;

import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIVariant;
import org.junit.Test;

public class TestOpcFormatConverter
{
  @Test
  public void testTwoDimensionalArrayHasColumnPerInnerElement() throws Exception
  {
    // A 2 by 3 array should give 3 fields and 2 records, with 6 in the last field of record 1.
    JIVariant value = new JIVariant(new JIArray(new Integer[][] { { 1, 2, 3 }, { 4, 5, 6 } }));
    DataTable table = FormatConverter.constructDataTable("item", null, value);
    assertEquals(3, table.getFieldCount());
    assertEquals(2, (int) table.getRecordCount());
    assertEquals(6, ((Number) table.getRecord(1).getValue(2)).intValue());
  }
  
  @Test
  public void testDoubleKeepsPrecision() throws Exception
  {
    DataTable table = FormatConverter.constructDataTable("item", null, new JIVariant(0.1d));
    // A delta of 0 requires 0.1 to come back exactly, which any pass through float would break.
    assertEquals(0.1d, ((Number) table.rec().getValue(0)).doubleValue(), 0);
  }
}
