// Stands in for the MIB parser library's MibLoaderLog: the errors and warnings of loading MIB files,
// each with its file and line.
package net.percederberg.mibble;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MibLoaderLog
{
  private final List<LogEntry> entries = new ArrayList<LogEntry>();

  public void addError(File file, int line, String message)
  {
    entries.add(new LogEntry(true, file, line, message));
  }

  public void addWarning(File file, int line, String message)
  {
    entries.add(new LogEntry(false, file, line, message));
  }

  public int errorCount()
  {
    int count = 0;
    for (LogEntry each : entries)
    {
      if (each.isError())
      {
        count++;
      }
    }
    return count;
  }

  public Iterator<LogEntry> entries()
  {
    return entries.iterator();
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (LogEntry each : entries)
    {
      if (sb.length() > 0)
      {
        sb.append('\n');
      }
      sb.append(each);
    }
    return sb.toString();
  }

  public static class LogEntry
  {
    private final boolean error;
    private final File file;
    private final int line;
    private final String message;

    public LogEntry(boolean error, File file, int line, String message)
    {
      this.error = error;
      this.file = file;
      this.line = line;
      this.message = message;
    }

    public boolean isError()
    {
      return error;
    }

    public String getMessage()
    {
      return message;
    }

    @Override
    public String toString()
    {
      String place = file == null ? "" : file.getName() + (line > 0 ? ":" + line : "") + ": ";
      return place + (error ? "error: " : "warning: ") + message;
    }
  }
}
