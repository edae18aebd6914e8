// Stands in for HA-JDBC's AbstractLogger: messages are java.text.MessageFormat patterns.
package net.sf.hajdbc.logging;

import java.text.MessageFormat;

public abstract class AbstractLogger implements Logger
{
  protected static String format(String pattern, Object... args)
  {
    return args != null && args.length > 0 ? MessageFormat.format(pattern, args) : pattern;
  }
}
