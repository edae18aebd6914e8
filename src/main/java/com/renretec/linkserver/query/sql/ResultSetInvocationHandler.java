package com.renretec.linkserver.query.sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * A {@link InvocationHandler} implementation for a JDBC {@link ResultSet}. The
 * handler will catch the {@code close()} method call and close the
 * {@link Connection} of the ResultSet after closing the ResultSet. This allows
 * a way to automatically close Connection, Statement, ResultSet (all chained
 * together) in one go. 
 */
public class ResultSetInvocationHandler implements InvocationHandler {

  private static final String CLOSE_METHOD_NAME = "close";

  private ResultSet rs;
  private Connection conn;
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

  public ResultSetInvocationHandler(ResultSet rs, Connection conn, Executor exec) {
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
    if (CLOSE_METHOD_NAME.equals(method.getName())) {

      // The statement is fetched before closing the result set, since it may no longer be
      // obtainable afterwards.
      Statement s = this.rs.getStatement();
      this.rs.close();
      if (s != null) {
        s.close();
      }

      // The connection is closed even when dropping tables fails, and tables are dropped before it
      // closes because dropping needs it.
      try {
        
        if (this.exec != null) {
          this.exec.dropTables(this.conn);
        }
        
      } finally {
        if (this.conn != null) {
          this.conn.close();
        }        
      }

      return null;
    }

    // Every call other than close goes straight to the wrapped result set.
    try {
      return method.invoke(this.rs, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
