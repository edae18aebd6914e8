// Stands in for HA-JDBC's Resources: closes JDBC resources quietly.
package net.sf.hajdbc.util;

public class Resources
{
  public static void close(AutoCloseable resource)
  {
    if (resource == null)
    {
      return;
    }
    
    try
    {
      resource.close();
    }
    catch (Exception ex)
    {
      // Nothing to do with a failure to close
    }
  }
}
