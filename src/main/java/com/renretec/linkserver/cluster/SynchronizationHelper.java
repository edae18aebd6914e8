/*
 * Brings a target database's schema in line with the server's Hibernate mappings before HA-JDBC
 * copies data into it. A connection provider bound to the synchronization context is injected into
 * settings built from the server's configuration. That provider is used first for the main schema
 * update and then for one mapping per non-deleted event storage. Every failure is logged and
 * swallowed, so synchronization callers continue.
 */
package com.renretec.linkserver.cluster;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.dao.DaoException;
import com.renretec.linkserver.dao.EventStorage;
import com.renretec.linkserver.dao.SchemaHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import net.sf.hajdbc.SynchronizationContext;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Settings;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

/**
 * Performs synchronization between databases by fixing schema
 */
class SynchronizationHelper {

  /**
   * Performs synchronization by updating database schema
   */
  static <D> void synchronizeSchema(SynchronizationContext<D> context) throws SQLException {
    try {
      ConnectionProvider connectionProvider = new ClusterConnectionProvider(context);

      Configuration configuration = LinkServer.getDaoFactory().createConfiguration();
  
      Settings settings = configuration.buildSettings();
      // Replacing the provider in the built settings routes the updater's statements to the
      // synchronization target rather than the configured connection.
      ReflectUtils.setPrivateField(settings, "connectionProvider", connectionProvider);
  
      SchemaUpdate updater = new SchemaUpdate(configuration, settings);
      SchemaHelper.updateSchema(updater, connectionProvider, null);
      
      // Runs after the main update, with the same provider and configuration; storages are listed
      // through the server's event DAO, not through the target connection.
      updateEventsSchema(connectionProvider, configuration);
    } catch (Exception ex) {
      Logger.getLogger("ag.cluster").error("Error synchronizing database schema", ex);
    }
  }

  private static void updateEventsSchema(ConnectionProvider connectionProvider, Configuration configuration) throws DaoException, ContextException, DataTableException {
    // Updating schema of events storages
    List<EventStorage> eventStorages = LinkServer.getDaoFactory().getEventDao().fetchEventStorages();
    for (EventStorage es : eventStorages) {
      // Deleted storages are skipped, so no mapping or table update is made for them.
      if (!es.isDeleted()) {
        PersistentClass pc = LinkServer.getDaoFactory().getEventDao().createEventMapping(es);
        SchemaHelper.updateSchema(LinkServer.getDaoFactory().createDialect(), connectionProvider, configuration, pc);
      }
    }
  }

  /**
   * Special connection provider used for updating schema
   */
  private static class ClusterConnectionProvider implements ConnectionProvider {
    private final SynchronizationContext context;
    public ClusterConnectionProvider(SynchronizationContext context) {
      this.context = context;
    }
    public void configure(Properties props) throws HibernateException {
      // Nothing to do
    }
    @Override
    public Connection getConnection() throws SQLException {
      // Each call asks the context for the target database's connection, so schema changes never
      // go to the source.
      return context.getConnection(context.getTargetDatabase());
    }
    @Override
    public void closeConnection(Connection conn) throws SQLException {
      // Connection is left open for the synchronization context
    }
    public void close() throws HibernateException {
      // Nothing to do
    }
    /**
     * Returning false tells Hibernate not to release connections after each statement.
     */
    public boolean supportsAggressiveRelease() {
      return false;
    }
  }
}
