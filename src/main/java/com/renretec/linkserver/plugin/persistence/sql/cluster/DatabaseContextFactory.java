/*
 * Acts as a JNDI initial context factory that ignores the supplied environment and returns a new
 * DatabaseContext on every call.
 */
package com.renretec.linkserver.plugin.persistence.sql.cluster;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class DatabaseContextFactory implements InitialContextFactory {

  @Override
  public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
    return new DatabaseContext();
  }

}
