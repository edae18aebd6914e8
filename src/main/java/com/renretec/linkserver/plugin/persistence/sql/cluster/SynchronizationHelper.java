/*
 * Updates the schema of a cluster target database to match the server's Hibernate mappings before
 * data is copied. A service registry is built around a connection provider, and a separate JDBC
 * connection access is created; both hand out connections to the synchronization context's target
 * database. The main schema is updated first, then the table of every event storage. Neither
 * provider closes the connections it hands out, which leaves them to the synchronization context.
 */
package com.renretec.linkserver.plugin.persistence.sql.cluster;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.EventStorage;
import com.renretec.linkserver.plugin.persistence.sql.DialectHelper;
import com.renretec.linkserver.plugin.persistence.sql.SchemaHelper;
import com.renretec.linkserver.plugin.persistence.sql.dao.HibernateDaoFactory;
import com.renretec.linkserver.plugin.persistence.sql.dao.HibernateEventDao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import net.sf.hajdbc.Database;
import net.sf.hajdbc.sync.SynchronizationContext;

import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.boot.registry.internal.StandardServiceRegistryImpl;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.jdbc.spi.JdbcConnectionAccess;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

class SynchronizationHelper {

  static <Z, D extends Database<Z>> void synchronizeSchema(SynchronizationContext<Z, D> context) throws SQLException {
    try {
      HibernateDaoFactory daoFactory = (HibernateDaoFactory) Server.getDaoFactory().getSqlDaoFactory();
      Configuration configuration = daoFactory.createConfiguration();
      Properties properties = new Properties();

      // The dialect comes from the server configuration, not from inspecting the target database.
      properties.put("hibernate.dialect", DialectHelper.createDialectName(Server.getConfig()));

      StandardServiceRegistryBuilder srb = new StandardServiceRegistryBuilder();
      // This service makes the registry, and so the SchemaUpdate built on it, connect to the
      // target database.
      srb.addService(ConnectionProvider.class, new ClusterConnectionProvider(context));
      StandardServiceRegistryImpl sr = (StandardServiceRegistryImpl) srb.applySettings(properties).build();

      SchemaUpdate updater = new SchemaUpdate(sr, configuration);
      JdbcConnectionAccess connectionProvider = new ClusterJdbcConnectionProvider(context);
      SchemaHelper.updateSchema(updater, connectionProvider, null);

      updateEventsSchema(connectionProvider, configuration);
    } catch (Exception ex) {
      // Every failure, SQL or not, is rewrapped so that it fits the SQLException signature used by
      // the synchronization strategy.
      throw new SQLException("Error synchronizing database schema: " + ex.getMessage(), ex);
    }
  }

  /**
   * Builds a Hibernate mapping for each event storage the event DAO returns and updates that table
   * on the target; an empty list changes nothing.
   */
  private static void updateEventsSchema(JdbcConnectionAccess connectionProvider, Configuration configuration) throws DaoException, ContextException, DataTableException {
    HibernateDaoFactory daoFactory = (HibernateDaoFactory) Server.getDaoFactory().getSqlDaoFactory();
    List<EventStorage> eventStorages = daoFactory.getEventDao().fetchEventStorages();

    for (EventStorage es : eventStorages) {
      PersistentClass pc = HibernateEventDao.createEventMapping(daoFactory.getConfiguration().createMappings(), es);
      SchemaHelper.updateSchema(daoFactory.createDialect(), connectionProvider, configuration, pc);
    }
  }

  /**
   * Connection access used by SchemaHelper; releaseConnection does nothing, so each obtained
   * connection stays open for the context to manage.
   */
  private static class ClusterJdbcConnectionProvider implements JdbcConnectionAccess {
    private final SynchronizationContext context;

    public ClusterJdbcConnectionProvider(SynchronizationContext context) {
      this.context = context;
    }

    @Override
    public Connection obtainConnection() throws SQLException {
      return context.getConnection(context.getTargetDatabase());
    }

    @Override
    public void releaseConnection(Connection connection) throws SQLException {
    }

    /**
     * False tells Hibernate not to expect connections to be released after each statement.
     */
    @Override
    public boolean supportsAggressiveRelease() {
      return false;
    }
  }

  /**
   * Registered as the registry's ConnectionProvider; it closes nothing and supports no unwrapping,
   * since isUnwrappableAs is false and unwrap returns null.
   */
  private static class ClusterConnectionProvider implements ConnectionProvider {
    private final SynchronizationContext context;

    public ClusterConnectionProvider(SynchronizationContext context) {
      this.context = context;
    }

    @Override
    public boolean supportsAggressiveRelease() {
      return false;
    }

    @Override
    public boolean isUnwrappableAs(Class unwrapType) {
      return false;
    }

    @Override
    public <T> T unwrap(Class<T> unwrapType) {
      return null;
    }

    @Override
    public Connection getConnection() throws SQLException {
      return context.getConnection(context.getTargetDatabase());
    }

    @Override
    public void closeConnection(Connection conn) throws SQLException {
    }
  }
}
