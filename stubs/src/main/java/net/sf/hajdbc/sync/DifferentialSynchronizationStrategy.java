// Stands in for HA-JDBC's differential synchronization: rows are matched by primary key, and only the rows that
// differ are inserted, updated or deleted on the target; a table without a primary key is copied whole.
package net.sf.hajdbc.sync;

import java.sql.SQLException;

import net.sf.hajdbc.Database;
import net.sf.hajdbc.SynchronizationStrategy;
import net.sf.hajdbc.TableProperties;

public class DifferentialSynchronizationStrategy implements SynchronizationStrategy
{
  public String getId()
  {
    return "diff";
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
    SynchronizationSupport.mergeTable(context.getConnection(context.getSourceDatabase()), context.getConnection(context.getTargetDatabase()), table);
  }
}
