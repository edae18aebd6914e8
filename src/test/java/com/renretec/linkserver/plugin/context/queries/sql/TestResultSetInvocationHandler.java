/*
 * Wraps a real HSQLDB result set in a dynamic proxy driven by ResultSetInvocationHandler, then
 * checks that a failing getter throws SQLException through the proxy.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

/**
 * The result set a query gives (SelectExecutor wraps it in this handler) fails as a result set
 * does.
 */
public class TestResultSetInvocationHandler
{
  @Test(expected = SQLException.class)
  public void failingGetterThrowsSqlException() throws Exception
  {
    try (Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:rsih", "sa", ""))
    {
      ResultSet rs = conn.createStatement().executeQuery("VALUES (1)");
      // The proxy implements only ResultSet, so every call goes through the handler to rs.
      ResultSet wrapped = (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class[] { ResultSet.class }, new ResultSetInvocationHandler(rs));
      wrapped.next();
      // getString declares SQLException, so the test passes only if the handler throws the
      // driver's exception itself; an undeclared reflection wrapper would fail it.
      wrapped.getString("noSuchColumn");
    }
  }
}
