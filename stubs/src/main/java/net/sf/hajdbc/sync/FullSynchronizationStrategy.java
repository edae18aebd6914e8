// Stands in for HA-JDBC's full synchronization: every table of the source is copied over the target's rows.
package net.sf.hajdbc.sync;

import java.sql.SQLException;

import net.sf.hajdbc.Database;
import net.sf.hajdbc.SynchronizationStrategy;
import net.sf.hajdbc.TableProperties;

public class FullSynchronizationStrategy implements SynchronizationStrategy
{
  public String getId()
  {
    return "full";
  }
  
  public <Z, D extends Database<Z>> void synchronize(SynchronizationContext<Z, D> context) throws SQLException
  {
    for (TableProperties table : SynchronizationSupport.getTables(context.getConnection(context.getSourceDatabase())))
    {
      synchronize(context, table);
    }
  }
  
  public <Z, D extends Database<Z>> void synchronize(SynchronizationContext<Z, D> context, TableProperties table) throws SQLException
  {
    SynchronizationSupport.copyTable(context.getConnection(context.getSourceDatabase()), context.getConnection(context.getTargetDatabase()), table);
  }
}
