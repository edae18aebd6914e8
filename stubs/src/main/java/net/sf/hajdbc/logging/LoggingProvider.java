// Stands in for HA-JDBC's LoggingProvider: a logging system the cluster writes to, found through java.util.ServiceLoader.
package net.sf.hajdbc.logging;

public interface LoggingProvider
{
  Logger getLogger(Class<?> targetClass);
  
  String getName();
  
  boolean isEnabled();
}
