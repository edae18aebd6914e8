// Stands in for the MIB parser library's MibLoaderException: loading or unloading a MIB failed; the
// log holds the reasons.
package net.percederberg.mibble;

import java.io.File;

public class MibLoaderException extends Exception
{
  private final MibLoaderLog log;

  public MibLoaderException(MibLoaderLog log)
  {
    super(log.errorCount() == 1 ? firstMessage(log) : log.errorCount() + " MIB loading errors: " + log);
    this.log = log;
  }

  public MibLoaderException(File file, String message)
  {
    super(message);
    this.log = new MibLoaderLog();
    log.addError(file, 0, message);
  }

  public MibLoaderLog getLog()
  {
    return log;
  }

  private static String firstMessage(MibLoaderLog log)
  {
    return log.entries().next().toString();
  }
}
