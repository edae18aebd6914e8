// Part of the HA-JDBC stand-in: a cluster of databases that all receive every write, while reads go to the active
// database of the highest weight. A database that fails a write the others pass is deactivated; activating a database
// first synchronizes it from an active one with a strategy found by id (java.util.ServiceLoader). The cluster and each
// database show as JMX beans ("net.sf.hajdbc:type=DatabaseCluster,cluster=<id>", "net.sf.hajdbc:type=Database,
// cluster=<id>,database=<id>"). It keeps no state between runs: on start every database that answers is active.
package net.sf.hajdbc.sql;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.sf.hajdbc.Database;
import net.sf.hajdbc.DatabaseCluster;
import net.sf.hajdbc.DatabaseClusterConfiguration;
import net.sf.hajdbc.DatabaseClusterConfigurationFactory;
import net.sf.hajdbc.DatabaseClusterConfigurationListener;
import net.sf.hajdbc.DatabaseClusterListener;
import net.sf.hajdbc.SynchronizationListener;
import net.sf.hajdbc.SynchronizationStrategy;
import net.sf.hajdbc.logging.Level;
import net.sf.hajdbc.logging.Logger;
import net.sf.hajdbc.logging.LoggerFactory;
import net.sf.hajdbc.state.DatabaseEvent;
import net.sf.hajdbc.sync.DifferentialSynchronizationStrategy;
import net.sf.hajdbc.sync.FullSynchronizationStrategy;
import net.sf.hajdbc.sync.SynchronizationContext;

public class DatabaseClusterImpl<Z, D extends Database<Z>> implements DatabaseCluster<Z, D>
{
  private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseClusterImpl.class);
  
  private static final Map<String, DatabaseClusterImpl<?, ?>> CLUSTERS = new HashMap<String, DatabaseClusterImpl<?, ?>>();
  
  private final String id;
  private final DatabaseClusterConfiguration<Z, D> configuration;
  private final Set<String> activeDatabases = Collections.synchronizedSet(new LinkedHashSet<String>());
  private final List<DatabaseClusterListener> listeners = new CopyOnWriteArrayList<DatabaseClusterListener>();
  private final List<SynchronizationListener> synchronizationListeners = new CopyOnWriteArrayList<SynchronizationListener>();
  private final List<DatabaseClusterConfigurationListener<Z, D>> configurationListeners = new CopyOnWriteArrayList<DatabaseClusterConfigurationListener<Z, D>>();
  
  private volatile String user;
  private volatile String password;
  
  /**
   * The cluster of the id, created from the factory's configuration on first use. A factory that listens to the
   * configuration is told of every database the cluster holds.
   */
  @SuppressWarnings("unchecked")
  public static synchronized <Z, D extends Database<Z>> DatabaseClusterImpl<Z, D> getCluster(String id, DatabaseClusterConfigurationFactory<Z, D> factory) throws SQLException
  {
    DatabaseClusterImpl<Z, D> cluster = (DatabaseClusterImpl<Z, D>) CLUSTERS.get(id);
    
    if (cluster == null)
    {
      if (factory == null)
      {
        throw new SQLException("Database cluster '" + id + "' has no configuration");
      }
      cluster = new DatabaseClusterImpl<Z, D>(id, factory.createConfiguration());
      CLUSTERS.put(id, cluster);
      cluster.start();
    }
    
    if (factory instanceof DatabaseClusterConfigurationListener)
    {
      cluster.attach((DatabaseClusterConfigurationListener<Z, D>) factory);
    }
    
    return cluster;
  }
  
  public DatabaseClusterImpl(String id, DatabaseClusterConfiguration<Z, D> configuration)
  {
    this.id = id;
    this.configuration = configuration;
  }
  
  private void start() throws SQLException
  {
    try
    {
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      ObjectName name = getObjectName();
      if (server.isRegistered(name))
      {
        server.unregisterMBean(name);
      }
      server.registerMBean(new BeanAdapter(this, "Database cluster " + id), name);
    }
    catch (Exception ex)
    {
      throw new SQLException("Error registering database cluster '" + id + "': " + ex.getMessage(), ex);
    }
    
    for (D db : getDatabases())
    {
      register(db);
      if (isAlive(db.getId()))
      {
        activeDatabases.add(db.getId());
      }
    }
    
    LOGGER.log(Level.INFO, null, "Database cluster {0} started, active databases: {1}, inactive databases: {2}", id, getActiveDatabases(), getInactiveDatabases());
  }
  
  private void attach(DatabaseClusterConfigurationListener<Z, D> listener)
  {
    if (configurationListeners.contains(listener))
    {
      return;
    }
    configurationListeners.add(listener);
    for (D db : getDatabases())
    {
      listener.added(db, configuration);
    }
  }
  
  public String getId()
  {
    return id;
  }
  
  public DatabaseClusterConfiguration<Z, D> getConfiguration()
  {
    return configuration;
  }
  
  public void setCredentials(String user, String password)
  {
    this.user = user;
    this.password = password;
  }
  
  private ObjectName getObjectName() throws Exception
  {
    return ObjectName.getInstance("net.sf.hajdbc:type=DatabaseCluster,cluster=" + id);
  }
  
  private ObjectName getObjectName(String databaseId) throws Exception
  {
    return ObjectName.getInstance("net.sf.hajdbc:type=Database,cluster=" + id + ",database=" + databaseId);
  }
  
  private void register(D db)
  {
    try
    {
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      ObjectName name = getObjectName(db.getId());
      if (server.isRegistered(name))
      {
        server.unregisterMBean(name);
      }
      server.registerMBean(new BeanAdapter(db, "Database " + db.getId()), name);
    }
    catch (Exception ex)
    {
      LOGGER.log(Level.WARN, ex, "Error registering database {0}", db.getId());
    }
  }
  
  private List<D> getDatabases()
  {
    synchronized (configuration.getDatabaseMap())
    {
      return new ArrayList<D>(configuration.getDatabaseMap().values());
    }
  }
  
  /**
   * Active databases, the highest weight first.
   */
  private List<D> getActiveByWeight()
  {
    List<D> res = new ArrayList<D>();
    for (D db : getDatabases())
    {
      if (activeDatabases.contains(db.getId()))
      {
        res.add(db);
      }
    }
    Collections.sort(res, new Comparator<D>()
    {
      public int compare(D d1, D d2)
      {
        return d2.getWeight() - d1.getWeight();
      }
    });
    return res;
  }
  
  public D getDatabase(String databaseId)
  {
    D db = configuration.getDatabaseMap().get(databaseId);
    if (db == null)
    {
      throw new IllegalArgumentException("No database '" + databaseId + "' in cluster " + id);
    }
    return db;
  }
  
  public Set<String> getActiveDatabases()
  {
    synchronized (activeDatabases)
    {
      return new LinkedHashSet<String>(activeDatabases);
    }
  }
  
  public Set<String> getInactiveDatabases()
  {
    Set<String> res = new LinkedHashSet<String>();
    for (D db : getDatabases())
    {
      if (!activeDatabases.contains(db.getId()))
      {
        res.add(db.getId());
      }
    }
    return res;
  }
  
  public void addListener(DatabaseClusterListener listener)
  {
    listeners.add(listener);
  }
  
  public void addSynchronizationListener(SynchronizationListener listener)
  {
    synchronizationListeners.add(listener);
  }
  
  /**
   * True if a connection to the database opens.
   */
  public boolean isAlive(String databaseId)
  {
    try
    {
      getDatabase(databaseId).connect(user, password).close();
      return true;
    }
    catch (Exception ex)
    {
      LOGGER.log(Level.DEBUG, ex, "Database {0} is not alive", databaseId);
      return false;
    }
  }
  
  public void add(String databaseId)
  {
    D db;
    synchronized (configuration.getDatabaseMap())
    {
      if (configuration.getDatabaseMap().containsKey(databaseId))
      {
        throw new IllegalArgumentException("Database '" + databaseId + "' already exists in cluster " + id);
      }
      db = configuration.createDatabase(databaseId);
      configuration.getDatabaseMap().put(databaseId, db);
    }
    register(db);
    for (DatabaseClusterConfigurationListener<Z, D> l : configurationListeners)
    {
      l.added(db, configuration);
    }
  }
  
  public void remove(String databaseId)
  {
    if (activeDatabases.contains(databaseId))
    {
      throw new IllegalStateException("Database '" + databaseId + "' is active, deactivate it first");
    }
    D db = getDatabase(databaseId);
    configuration.getDatabaseMap().remove(databaseId);
    try
    {
      ManagementFactory.getPlatformMBeanServer().unregisterMBean(getObjectName(databaseId));
    }
    catch (Exception ex)
    {
      LOGGER.log(Level.DEBUG, ex, "Error unregistering database {0}", databaseId);
    }
    if (db instanceof AbstractDatabase)
    {
      ((AbstractDatabase<?>) db).reset();
    }
    for (DatabaseClusterConfigurationListener<Z, D> l : configurationListeners)
    {
      l.removed(db, configuration);
    }
  }
  
  public boolean deactivate(String databaseId)
  {
    if (!activeDatabases.remove(databaseId))
    {
      return false;
    }
    
    LOGGER.log(Level.WARN, null, "Database {0} deactivated in cluster {1}", databaseId, id);
    
    DatabaseEvent event = new DatabaseEvent(databaseId);
    for (DatabaseClusterListener l : listeners)
    {
      l.deactivated(event);
    }
    return true;
  }
  
  /**
   * Brings the database up to date from the active database of the highest weight with the strategy of the id, then
   * activates it. With no active database there is nothing to synchronize from.
   */
  public synchronized boolean activate(String databaseId, String strategyId) throws SQLException
  {
    D target = getDatabase(databaseId);
    
    if (activeDatabases.contains(databaseId))
    {
      return false;
    }
    
    List<D> sources = getActiveByWeight();
    
    if (!sources.isEmpty())
    {
      SynchronizationStrategy strategy = getStrategy(strategyId);
      DatabaseEvent event = new DatabaseEvent(databaseId);
      
      for (SynchronizationListener l : synchronizationListeners)
      {
        l.beforeSynchronization(event);
      }
      
      SynchronizationContext<Z, D> context = new SynchronizationContext<Z, D>(sources.get(0), target, user, password);
      
      try
      {
        strategy.synchronize(context);
      }
      finally
      {
        context.close();
        
        for (SynchronizationListener l : synchronizationListeners)
        {
          l.afterSynchronization(event);
        }
      }
    }
    
    activeDatabases.add(databaseId);
    
    LOGGER.log(Level.INFO, null, "Database {0} activated in cluster {1}", databaseId, id);
    
    DatabaseEvent event = new DatabaseEvent(databaseId);
    for (DatabaseClusterListener l : listeners)
    {
      l.activated(event);
    }
    return true;
  }
  
  private SynchronizationStrategy getStrategy(String strategyId) throws SQLException
  {
    for (SynchronizationStrategy s : ServiceLoader.load(SynchronizationStrategy.class, DatabaseClusterImpl.class.getClassLoader()))
    {
      if (s.getId().equals(strategyId))
      {
        return s;
      }
    }
    
    SynchronizationStrategy full = new FullSynchronizationStrategy();
    if (full.getId().equals(strategyId))
    {
      return full;
    }
    SynchronizationStrategy diff = new DifferentialSynchronizationStrategy();
    if (diff.getId().equals(strategyId))
    {
      return diff;
    }
    
    throw new SQLException("Unknown synchronization strategy: " + strategyId);
  }
  
  /**
   * A connection to every active database; a single one is handed out as it is.
   */
  public Connection getConnection(String defaultUser, String defaultPassword) throws SQLException
  {
    List<String> ids = new ArrayList<String>();
    List<Object> connections = new ArrayList<Object>();
    SQLException error = null;
    
    for (D db : getActiveByWeight())
    {
      try
      {
        connections.add(db.connect(defaultUser, defaultPassword));
        ids.add(db.getId());
      }
      catch (SQLException ex)
      {
        LOGGER.log(Level.ERROR, ex, "Cannot connect to database {0}", db.getId());
        error = ex;
        deactivate(db.getId());
      }
    }
    
    if (connections.isEmpty())
    {
      throw new SQLException("No active database in cluster " + id, error);
    }
    
    if (connections.size() == 1)
    {
      return (Connection) connections.get(0);
    }
    
    return (Connection) Proxy.newProxyInstance(DatabaseClusterImpl.class.getClassLoader(), new Class[] { Connection.class }, new ReplicatingInvocationHandler(this, ids, connections));
  }
}
