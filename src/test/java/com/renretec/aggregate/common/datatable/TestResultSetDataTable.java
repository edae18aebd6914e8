/*
 * Wraps a live, scrollable, updatable JDBC result set from an in-memory HSQLDB table in a
 * ResultSetDataTable and checks that record edits reach the database. Inserting a record at index
 * 0 shifts the original rows up by one, so removing index 1 must delete row a and not the new one.
 * The table is then re-read through a second statement to see the database's own state.
 */
package com.renretec.aggregate.common.datatable;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TestResultSetDataTable
{
  @Test
  public void removeAfterAddAtStartDeletesThatRecordsRow() throws Exception
  {
    try (Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:resultSetDataTable", "SA", ""))
    {
      Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
      stmt.executeUpdate("CREATE TABLE items (id INTEGER PRIMARY KEY, name VARCHAR(10))");
      stmt.executeUpdate("INSERT INTO items VALUES (1, 'a'), (2, 'b'), (3, 'c')");
      
      // No ORDER BY: the result set stays updatable
      DataTable table = new ResultSetDataTable(stmt.executeQuery("SELECT id, name FROM items"));
      // The new record (4, d) goes in front, so former record 0, a, now sits at index 1 as
      // asserted next.
      table.addRecord(0, new DataRecord(table.getFormat(), 4, "d"));
      assertEquals("a", table.getRecord(1).getString(1));
      table.removeRecord(1);
      
      List<String> names = new ArrayList<String>();
      ResultSet rs = con.createStatement().executeQuery("SELECT name FROM items ORDER BY id");
      while (rs.next())
      {
        names.add(rs.getString(1));
      }
      // a is gone and d was inserted into the table, sorting last by its id 4.
      assertEquals("[b, c, d]", names.toString());
    }
  }
}
