/*
 * Registers as the HA-JDBC logging provider named Log4J, always enabled, and gives each requesting
 * class a new Log4JLogger writing to the cluster log.
 */
package com.renretec.linkserver.plugin.persistence.sql.cluster;

import net.sf.hajdbc.logging.Logger;
import net.sf.hajdbc.logging.LoggingProvider;

public class Log4JLoggingProvider implements LoggingProvider {

  @Override
  public Logger getLogger(Class<?> targetClass) {
    return new Log4JLogger(targetClass);
  }

  @Override
  public String getName() {
    return "Log4J";
  }

  @Override
  public boolean isEnabled() {
    return true;
  }
}
