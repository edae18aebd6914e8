/*
 * JNDI InitialContextFactory that forwards every getInitialContext call to the factory set through
 * the static setProxy, so setProxy must run before any lookup.
 */
package com.renretec.linkserver.dao;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class ClusterContextFactory implements InitialContextFactory {

  /**
   * Static, so one proxy is shared by every instance the naming layer creates.
   */
  private static InitialContextFactory PROXY;
  
  public static void setProxy(InitialContextFactory proxy){
    PROXY = proxy;
  }
  
  @Override
  public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
    return PROXY.getInitialContext(environment);
  }

}
