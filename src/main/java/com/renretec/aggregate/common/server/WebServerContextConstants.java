package com.renretec.aggregate.common.server;

/**
 * From where web clients may connect to the server's web server.
 */
public interface WebServerContextConstants
{
  /**
   * Web clients may connect from any address (the default).
   */
  public static final int V_CONNECTION_TYPE_ANY = 1;
  
  /**
   * Only web clients of the server's own host may connect.
   */
  public static final int V_CONNECTION_TYPE_ONLY_LOCAL = 2;
  
  /**
   * Only web clients of other hosts may connect.
   */
  public static final int V_CONNECTION_TYPE_ONLY_REMOTE = 3;
}
