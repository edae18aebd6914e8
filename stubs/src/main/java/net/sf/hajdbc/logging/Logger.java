// Stands in for HA-JDBC's Logger.
package net.sf.hajdbc.logging;

public interface Logger
{
  void log(Level level, Throwable e, String pattern, Object... args);
}
