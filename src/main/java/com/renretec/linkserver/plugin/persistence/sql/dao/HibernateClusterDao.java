/*
 * Stores cluster node heartbeats in the ag_heartbeat entity through the inherited Hibernate
 * helpers, and reports on the database cluster by reading attributes of a cluster MBean on the
 * platform MBean server. getStatus builds one record for each database id, first from the active
 * set and then from the inactive set, and createDatabaseRecord fills each record with liveness and
 * synchronization time. Connection testing looks up a DataSource through JNDI with a
 * plugin-specific context factory, swapping the thread's context class loader around the call.
 * Cluster initialization and the database list are handed to ClusterHelper along with the server's
 * configuration.
 */
package com.renretec.linkserver.plugin.persistence.sql.dao;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.dao.ClusterNodeStatus;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.cluster.DatabaseSynchronizationManager;
import com.renretec.aggregate.common.server.ServerConfig;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;
import com.renretec.linkserver.context.RootContext;
import com.renretec.aggregate.common.dao.ClusterDao;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.linkserver.plugin.persistence.sql.SqlPersistencePlugin;
import com.renretec.linkserver.plugin.persistence.sql.cluster.ClusterHelper;
import com.renretec.linkserver.plugin.persistence.sql.cluster.DatabaseContextFactory;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.hibernate.criterion.DetachedCriteria;
import org.java.plugin.PluginManager;

public class HibernateClusterDao extends HibernateGenericDao implements ClusterDao
{

   public HibernateClusterDao(HibernateDaoFactory factory)
   {
      super(factory);
   }
   
   @SuppressWarnings("unchecked")
   @Override
   public void updateNoteStatus(ClusterNodeStatus status) throws DaoException
   {
      // The single status is wrapped in a list to fit saveOrUpdate's collection parameter, and the
      // entity name routes it to the ag_heartbeat mapping.
      saveOrUpdate("ag_heartbeat", Collections.singletonList(status), true, true);
   }

   @Override
   public List<ClusterNodeStatus> getNodeStatuses() throws DaoException
   {
      // The criteria adds no restrictions to the entity.
      return executeCriteriaSelectQuery(DetachedCriteria.forEntityName("ag_heartbeat"), null);
   }

   @Override
   public void resetHeartbeat() throws DaoException
   {
      // A bulk HQL delete clears the heartbeat rows in one statement without loading entities
      // first.
      executeHqlUpdateQuery("delete from ag_heartbeat");
   }
   
   @Override
   public boolean isManaged(String table)
   {
      // The comparison ignores case, so "AG_HEARTBEAT" also matches, while a null table gives
      // false.
      return "ag_heartbeat".equalsIgnoreCase(table);
   }

   /**
    * The heartbeat is the ag_heartbeat table that the cluster controller writes; there is nothing to start.
    */
   @Override
   public void startHeartbeat() throws DaoException
   {
   }

   @SuppressWarnings("deprecation")
   @Override
   public void testDatabaseClusterConnection(String username, String password) throws java.sql.SQLException
   {
      try
      {
         Properties props = new Properties();
         // Makes InitialContext resolve names through DatabaseContextFactory instead of a default
         // JNDI provider.
         props.put(Context.INITIAL_CONTEXT_FACTORY, DatabaseContextFactory.class.getName());
   
         // The context factory is loaded through the plugin's class loader
         ClassLoader prevCl = Thread.currentThread().getContextClassLoader();
         try
         {
            SqlPersistencePlugin plugin = getFactory().getPlugin();
            // Without a plugin, the thread's current context class loader stays in place for the
            // lookup.
            if (plugin != null)
            {
               PluginManager pm = plugin.getPluginDirector().getPluginManager();
               ClassLoader cl = pm.getPluginClassLoader(pm.getRegistry().getPluginDescriptor(plugin.getId()));
               Thread.currentThread().setContextClassLoader(cl);
            }
    
            Context context = new InitialContext(props);
            DataSource ds = (DataSource) context.lookup("aggregate:cluster/" + 1);
            // The connection is opened only to prove that the credentials are accepted, and it is
            // closed at once. A failure in the lookup or in connecting goes to the outer catch.
            Connection con = ds.getConnection(username, password);
            con.close();
         }
         finally
         {
            // This runs even when the lookup or connect throws, so the thread does not keep the
            // plugin loader once this method has returned.
            Thread.currentThread().setContextClassLoader(prevCl);
         }
      }
      catch (Exception ex)
      {
         // Every failure, including naming and plugin errors, comes out as an SQLException whose
         // message is the localized prefix followed by the cause's message.
         throw new SQLException(Lsres.get().getString("confErrTestingDatabaseConn") + ex.getMessage(), ex);
      }
   }

   @Override
   public boolean initializeCluster(String username, String password, boolean testConnection) throws SQLException
   {
      // Delegates with the server's static configuration and runtime configuration, and the result
      // is whatever ClusterHelper returns.
      return ClusterHelper.initializeDatabaseCluster(Server.getConfig(), Server.getRuntimeConfig(), true);
   }

   @Override
   public DataTable getStatus() throws ContextException
   {
      DataTable nodes = new DataTable(RootContext.VFT_DATABASE_CLUSTER);
      
      try
      {
         MBeanServer server = ManagementFactory.getPlatformMBeanServer();
         ObjectName clusterName = ClusterHelper.getClusterObjectName();
         // Active databases are added before inactive ones, so the table lists them in that order.
         @SuppressWarnings("unchecked")
         Set<String> activeDatabases = (Set<String>) server.getAttribute(clusterName, "activeDatabases");
         
         for (String databaseId : activeDatabases)
         {
            nodes.addRecord(createDatabaseRecord(databaseId, true));
         }
         
         @SuppressWarnings("unchecked")
         Set<String> inactiveDatabases = (Set<String>) server.getAttribute(clusterName, "inactiveDatabases");
         
         for (String databaseId : inactiveDatabases)
         {
            nodes.addRecord(createDatabaseRecord(databaseId, false));
         }
      }
      catch (InstanceNotFoundException ex)
      {
         // Cluster MBean is not registered: return what was collected
      }
      catch (Exception ex)
      {
         // This catch must come after the InstanceNotFoundException catch, which handles a
         // subclass. A missing MBean reported from inside createDatabaseRecord is also absorbed
         // there, and the records added so far are returned.
         throw new ContextException(ex.getMessage(), ex);
      }
      
      return (nodes);
   }

   private DataRecord createDatabaseRecord(String databaseId, boolean active) throws ReflectionException,
         InstanceNotFoundException, MBeanException, MalformedObjectNameException
   {
      DataRecord rec = new DataRecord(RootContext.VFT_DATABASE_CLUSTER);
      // Values are appended in sequence: the database id, liveness as reported through the MBean,
      // the active flag, and then the milliseconds since synchronization started.
      rec.addString(databaseId);
      rec.addBoolean(ClusterHelper.isDatabaseAlive(ClusterHelper.getClusterObjectName(), databaseId));
      rec.addBoolean(active);
      DatabaseSynchronizationManager.SynchronizationDetails sd = DatabaseSynchronizationManager.getDetails(databaseId);
      // Elapsed time is the current time minus the start time, so a start 5000 ms ago yields 5000.
      // When no details are recorded for the id, the field is null.
      rec.addLong(sd != null ? Long.valueOf(System.currentTimeMillis() - sd.getStartTime().getTime()) : null);
      return (rec);
   }

   @Override
   public DataTable getClusterDatabases(String username, String password) throws ContextException
   {
      return ClusterHelper.getClusterDatabases(Server.getConfig());
   }

   @Override
   public void setClusterDatabases(DataTable value, String username, String password, CallerController caller, boolean activate) throws ContextException
   {
      // All arguments are forwarded unchanged, with the server's configuration as the target.
      ClusterHelper.setClusterDatabases(Server.getConfig(), value, username, password, caller, activate);
   }
}
