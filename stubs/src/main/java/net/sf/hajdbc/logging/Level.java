// Stands in for HA-JDBC's logging Level.
package net.sf.hajdbc.logging;

public enum Level
{
  ERROR, WARN, INFO, DEBUG, TRACE
}
