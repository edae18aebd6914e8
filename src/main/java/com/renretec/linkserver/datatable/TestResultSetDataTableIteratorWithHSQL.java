/*
 * Wraps small value arrays in an HSQLDB array result set, builds a ResultSetDataTable over it and
 * walks the table with its for-each iterator, checking each record's position and value. Each test
 * must call createResultSetDataTableFromArray, which sets the shared dataTable field, before
 * doTestIterator reads that field.
 */
package com.renretec.linkserver.datatable;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.ResultSetDataTable;

import java.sql.Blob;
import java.sql.SQLException;

import org.hsqldb.jdbc.JDBCArrayBasic;
import org.hsqldb.jdbc.JDBCBlob;
import org.hsqldb.types.Type;
import org.junit.Assert;
import org.junit.Test;

/**
 * Checks iteration over a {@link ResultSetDataTable}.
 */
public class TestResultSetDataTableIteratorWithHSQL {

  /**
   * Table under test, replaced by each call to createResultSetDataTableFromArray and read by
   * doTestIterator.
   */
  private DataTable dataTable;

  private void createResultSetDataTableFromArray(Object[] values, Type type) throws SQLException {
    // The array's result set gives one row per element, with the 1-based element position in
    // column 0 and the element itself in column 1, which is the layout doTestIterator asserts.
    JDBCArrayBasic jdbcArray = new JDBCArrayBasic(values, type);
    this.dataTable = new ResultSetDataTable(jdbcArray.getResultSet());
  }

  @Test
  public void testIteratorWithInt() throws SQLException {
    Integer[] values = new Integer[] {-1, 0, Integer.MAX_VALUE};
    this.createResultSetDataTableFromArray(values, Type.SQL_INTEGER);
    this.doTestIterator(values);
  }

  @Test
  public void testIteratorWithLong() throws SQLException {
    Long[] values = new Long[] {-1L, 0L, Long.MAX_VALUE};
    this.createResultSetDataTableFromArray(values, Type.SQL_BIGINT);
    this.doTestIterator(values);
  }

  @Test
  public void testIteratorWithDouble() throws SQLException {
    // NaN still passes because assertEquals on objects uses Double.equals, which treats NaN as
    // equal to NaN.
    Double[] values = new Double[] {-1.5, 0.0, Double.MAX_VALUE, Double.NaN};
    this.createResultSetDataTableFromArray(values, Type.SQL_DOUBLE);
    this.doTestIterator(values);
  }

  @Test
  public void testIteratorWithBoolean() throws SQLException {
    Boolean[] values = new Boolean[] {false, true};
    this.createResultSetDataTableFromArray(values, Type.SQL_BOOLEAN);
    this.doTestIterator(values);
  }

  @Test
  public void testIteratorWithString() throws SQLException {
    String[] values = new String[] {"aaa", "bbb", ""};
    this.createResultSetDataTableFromArray(values, Type.SQL_VARCHAR_DEFAULT);
    this.doTestIterator(values);
  }

  @Test
  public void testIteratorWithData() throws SQLException {
    byte[] byteArray1 = new byte[] {01, 02, 03};
    byte[] byteArray2 = new byte[] {04, 05, 06};
    Blob[] values = new Blob[] {new JDBCBlob(byteArray1), new JDBCBlob(byteArray2)};
    this.createResultSetDataTableFromArray(values, Type.SQL_BLOB);

    // Blob cells are expected back as Data wrapping the same bytes, so the expected array holds
    // Data objects rather than the JDBCBlob inputs.
    Data[] expectedValues = new Data[] {new Data(byteArray1), new Data(byteArray2)};
    this.doTestIterator(expectedValues);
  }

  private void doTestIterator(Object[] expectedValues) {
    int index = 0;
    for (DataRecord rec : this.dataTable) {
      // Boxed so assertEquals compares Integer objects; for example the third record (index 2)
      // must report position 3.
      Integer columnIndex = index + 1;
      Assert.assertEquals(columnIndex, rec.getInt(0));
      Assert.assertEquals(expectedValues[index], rec.getValue(1));
      index++;
    }
  }

}
