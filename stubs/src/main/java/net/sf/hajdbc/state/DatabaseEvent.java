// Stands in for HA-JDBC's DatabaseEvent: its source is the id of the database concerned.
package net.sf.hajdbc.state;

import java.util.EventObject;

public class DatabaseEvent extends EventObject
{
  public DatabaseEvent(String databaseId)
  {
    super(databaseId);
  }
  
  @Override
  public String getSource()
  {
    return (String) super.getSource();
  }
}
