/*
 * Builds a query through QueryWithParameters over an in-memory HSQLDB table with a DATE column and
 * filters it with a single EQUALS element whose value is a date with no time. The anonymous
 * SqlStorageImplementation hands the query the test's own connection and allows every table.
 * Exactly the row with that day must come back.
 */
package com.renretec.linkserver.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.view.ViewFilterElement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

public class TestQueryWithParameters
{
  @Test
  public void dateColumnFilteredByDateOnlyValue() throws Exception
  {
    // try-with-resources owns the connection, which is why closeConnection below does nothing.
    try (Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:queryWithParameters", "SA", ""))
    {
      con.createStatement().executeUpdate("CREATE TABLE events (id INTEGER PRIMARY KEY, day DATE)");
      // Two rows a month apart, so a filter that ignored the value or matched a range would return
      // a second row.
      con.createStatement().executeUpdate("INSERT INTO events VALUES (1, DATE '2024-01-05'), (2, DATE '2024-02-01')");
      
      // Only the hooks the query needs are given a body: the connection is the test's own and
      // every table name is allowed.
      SqlStorageImplementation storage = new SqlStorageImplementation(true)
      {
        protected SqlStorageSession createViewSession() { return null; }
        protected DaoFactory getDaoFactory() { return null; }
        protected Connection getConnection() { return con; }
        protected void closeConnection(Connection connection) { }
        protected boolean isTableAllowed(String tn) { return true; }
      };
      
      DataTable filter = new SimpleDataTable(ViewFilterElement.FORMAT);
      // "DAY" and "EVENTS" are upper case because HSQLDB stores unquoted identifiers in upper
      // case.
      filter.addRecord().setValue("column", "DAY").setValue("operation", "EQUALS").setValue("value", "2024-01-05");
      
      // The date-only text must match the DATE column, which gives only row 1.
      ResultSet rs = QueryWithParameters.buildQuery(storage, null, con, "EVENTS", null, filter, null, null, null).execute(con);
      assertTrue(rs.next());
      assertEquals(1, rs.getInt("ID"));
      // A second row would mean the filter also matched 2024-02-01.
      assertFalse(rs.next());
    }
  }
}
