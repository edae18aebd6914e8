/*
 * Invocation handler for a ResultSet proxy: every call is forwarded to the wrapped result set
 * except close, which also closes the owning statement, drops the executor's tables and closes the
 * connection.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class ResultSetInvocationHandler implements InvocationHandler {

  private static final String CLOSE_METHOD_NAME = "close";

  private final ResultSet rs;
  private final Connection conn;
  /**
   * Set only by the three-argument constructor; otherwise it stays null and no tables are dropped.
   */
  private Executor exec;

  public ResultSetInvocationHandler(ResultSet rs) {
    this(rs, null);
  }

  public ResultSetInvocationHandler(ResultSet rs, Connection conn) {
    if (rs == null) {
      throw new IllegalArgumentException("ResultSet is null");
    }
    this.rs = rs;
    this.conn = conn;
  }
  
  public ResultSetInvocationHandler(ResultSet rs, Connection conn,Executor exec) {
    if (rs == null) {
      throw new IllegalArgumentException("ResultSet is null");
    }
    
    if (conn == null) {
      throw new IllegalArgumentException("Conn is null");
    }
    
    this.rs = rs;
    this.conn = conn;
    this.exec = exec;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // Any method named close is intercepted, whatever its parameters.
    if (CLOSE_METHOD_NAME.equals(method.getName())) {
      Statement s = rs.getStatement();
      if (s != null) {
        s.close();
      }
      rs.close();
      try
      {
        if(exec!=null)
        {
            exec.dropTables(conn);    
        }   
      }
      finally
      {    
            // The connection is closed in finally, so it is closed even when dropping the tables
            // throws.
            if (conn != null) {
                conn.close();
            }
      }
      return null;
    }

    try {
      return method.invoke(rs, args);
    } catch (InvocationTargetException e) {
      // Rethrows the exception raised by the result set itself instead of the reflection wrapper.
      throw e.getCause();
    }
  }
}
