/*
 * Creates, updates and drops database schema through Hibernate's mapping model. The
 * whole-configuration update delegates to SchemaUpdate and then runs extra statements on one
 * connection. The per-entity methods build DDL with getUpdateDdl or getDropDdl and run each
 * statement through execute. Every public method gets a connection from the JdbcConnectionAccess,
 * returns it through release in a finally block, and does nothing in read-only failover.
 */
package com.renretec.linkserver.plugin.persistence.sql;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.persistence.sql.dao.HibernateDaoFactory;
import com.renretec.linkserver.plugin.persistence.sql.dao.HibernateDatabaseHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.MySQLDialect;
import org.hibernate.engine.jdbc.spi.JdbcConnectionAccess;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.IdentifierGeneratorAggregator;
import org.hibernate.id.PersistentIdentifierGenerator;
import org.hibernate.internal.util.StringHelper;
import org.hibernate.mapping.ForeignKey;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.Table;
import org.hibernate.tool.hbm2ddl.DatabaseMetadata;
import org.hibernate.tool.hbm2ddl.IndexMetadata;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.hibernate.tool.hbm2ddl.TableMetadata;

/**
 * Creates, updates and removes the schema of the whole configuration or of single entities (the event storages, mapped
 * at run time). The per-entity methods run their statements one by one and only log those that fail, so an index that
 * already exists does not stop the rest.
 */
public class SchemaHelper
{
  /**
   * With no server configuration loaded yet this is false, so schema work still proceeds before
   * configuration exists.
   */
  private static boolean isReadOnlyFailover()
  {
    return Server.getConfig() != null && Server.getConfig().isClusterReadOnlyFailover();
  }
  
  /**
   * Updates the schema of the whole configuration, then runs the additional statements, skipping empty lines and
   * comments; the first failing statement stops the rest. Nothing is done in read-only failover.
   */
  public static void updateSchema(SchemaUpdate updater, JdbcConnectionAccess connectionProvider, List<String> additionalSqlStatements) throws DaoException
  {
    try
    {
      if (isReadOnlyFailover())
      {
        return;
      }
      
      // In Hibernate's SchemaUpdate the first flag echoes the script and the second applies it to
      // the database.
      updater.execute(true, true);
      
      // SchemaUpdate collects its failures instead of throwing, so they are only logged as
      // warnings and the additional statements still run.
      for (Object o : updater.getExceptions())
      {
        Log.DATABASE.warn("Error occurred during database schema update", (Exception) o);
      }
      
      if (additionalSqlStatements != null && !additionalSqlStatements.isEmpty())
      {
        Connection connection = null;
        try
        {
          connection = connectionProvider.obtainConnection();
          
          for (String sql : additionalSqlStatements)
          {
            // Only the emptiness test trims; a comment line is skipped only when the comment
            // marker starts at its first character.
            if (sql.trim().length() == 0 || sql.startsWith(HibernateDaoFactory.COMMENT_START))
            {
              continue;
            }
            
            Log.DATABASE.info("Executing SQL statement '" + sql + "'");
            
            HibernateDatabaseHelper.executeNativeUpdateQuery(connection, sql);
          }
        }
        catch (Exception ex)
        {
          // Here the cause's message is appended to a localized prefix; the DaoException then
          // passes unchanged through the outer handler below.
          throw new DaoException(Lsres.get().getString("daoErrInCustomSchemaUpdActions") + ex.getMessage(), ex);
        }
        finally
        {
          // This runs after the catch, so the connection is returned even when a statement fails.
          release(connectionProvider, connection);
        }
      }
    }
    catch (DaoException ex)
    {
      // Rethrown as is so the custom-statement message is not wrapped a second time with the
      // generic schema-update prefix.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new DaoException(Lsres.get().getString("daoErrUpdatingDatabaseSchema") + ex.getMessage(), ex);
    }
  }
  
  /**
   * Brings one entity's table up to date: getUpdateDdl compares the mapping with live metadata,
   * and execute runs each statement, logging and skipping failures. Only obtaining the connection
   * or reading metadata ends in a DaoException.
   */
  public static void updateSchema(Dialect dialect, JdbcConnectionAccess connectionProvider, Configuration configuration, PersistentClass pc) throws DaoException
  {
    if (isReadOnlyFailover())
    {
      return;
    }
    
    long startTime = System.currentTimeMillis();
    
    Connection connection = null;
    
    try
    {
      connection = connectionProvider.obtainConnection();
      
      for (String sql : getUpdateDdl(dialect, connection, configuration, pc))
      {
        execute(connection, sql);
      }
    }
    catch (SQLException ex)
    {
      throw new DaoException(ex.getMessage(), ex);
    }
    finally
    {
      release(connectionProvider, connection);
    }
    
    // Reached only without an exception; the message appears even when single statements failed
    // and were only logged.
    Log.DATABASE.info("Created/updated database schema for '" + pc.getEntityName() + "' in " + (System.currentTimeMillis() - startTime) + " ms");
  }
  
  /**
   * Drops the entity's foreign keys, then its table.
   */
  public static synchronized void removeSchema(Dialect dialect, JdbcConnectionAccess connectionProvider, Configuration configuration, PersistentClass pc) throws DaoException
  {
    if (isReadOnlyFailover())
    {
      return;
    }
    
    long startTime = System.currentTimeMillis();
    
    Connection connection = null;
    
    try
    {
      connection = connectionProvider.obtainConnection();
      
      // Foreign keys are dropped first so the table drop is not refused because of its own
      // constraints; a failed key drop is only logged and the table drop is still tried.
      for (String sql : getDropDdl(dialect, configuration, pc))
      {
        execute(connection, sql);
      }
    }
    catch (SQLException ex)
    {
      throw new DaoException(ex.getMessage(), ex);
    }
    finally
    {
      release(connectionProvider, connection);
    }
    
    Log.DATABASE.info("Removed database schema for '" + pc.getEntityName() + "' in " + (System.currentTimeMillis() - startTime) + " ms");
  }
  
  /**
   * Logs a failing statement and, outside auto-commit, rolls back so the following statements on
   * the same connection start in a fresh transaction.
   */
  private static void execute(Connection connection, String sql)
  {
    try
    {
      HibernateDatabaseHelper.executeNativeUpdateQuery(connection, sql);
    }
    catch (Exception ex)
    {
      Log.DATABASE.warn("Unsuccessful: " + sql + " (" + ex.getMessage() + ")");
      
      try
      {
        // Errors from getAutoCommit or rollback are logged at debug level only, so the caller's
        // loop always continues.
        if (!connection.getAutoCommit())
        {
          connection.rollback();
        }
      }
      catch (SQLException ex1)
      {
        Log.DATABASE.debug("Error rolling back after unsuccessful statement", ex1);
      }
    }
  }
  
  /**
   * Connection is null when obtainConnection failed, so there is nothing to return; release errors
   * are logged so they do not hide the original exception.
   */
  private static void release(JdbcConnectionAccess connectionProvider, Connection connection)
  {
    if (connection == null)
    {
      return;
    }
    
    try
    {
      connectionProvider.releaseConnection(connection);
    }
    catch (SQLException ex)
    {
      Log.DATABASE.debug("Error releasing connection", ex);
    }
  }
  
  /**
   * CREATE TABLE for a missing table, otherwise ALTER statements for missing columns; then comments, missing foreign
   * keys, missing indexes and missing identifier sequences or tables.
   */
  private static List<String> getUpdateDdl(Dialect dialect, Connection connection, Configuration configuration, PersistentClass pc) throws SQLException
  {
    // Statement order matters: the table must exist before its foreign keys and indexes are
    // created, and the list keeps insertion order.
    List<String> script = new LinkedList<String>();
    
    DatabaseMetadata databaseMetadata = new DatabaseMetadata(connection, dialect, configuration);
    Mapping mapping = configuration.buildMapping();
    String defaultCatalog = configuration.getProperty(Environment.DEFAULT_CATALOG);
    String defaultSchema = configuration.getProperty(Environment.DEFAULT_SCHEMA);
    Table table = pc.getTable();
    
    // A table without its own schema or catalog is looked up under the configuration defaults; the
    // quoted flag lets the lookup match quoted names.
    TableMetadata tableInfo = databaseMetadata.getTableMetadata(table.getName(), table.getSchema() == null ? defaultSchema : table.getSchema(), table.getCatalog() == null ? defaultCatalog : table.getCatalog(), table.isQuoted());
    
    if (tableInfo == null)
    {
      script.add(table.sqlCreateString(dialect, mapping, defaultCatalog, defaultSchema));
    }
    else
    {
      Iterator alters = table.sqlAlterStrings(dialect, mapping, tableInfo, defaultCatalog, defaultSchema);
      while (alters.hasNext())
      {
        script.add((String) alters.next());
      }
    }
    
    // Comment statements are added whether the table is new or existing, so each run issues them
    // again.
    Iterator comments = table.sqlCommentStrings(dialect, defaultCatalog, defaultSchema);
    while (comments.hasNext())
    {
      script.add((String) comments.next());
    }
    
    // Foreign keys are added only by ALTER TABLE, so a dialect without it gets none.
    if (dialect.hasAlterTable())
    {
      Iterator keys = table.getForeignKeyIterator();
      while (keys.hasNext())
      {
        ForeignKey fk = (ForeignKey) keys.next();
        
        // On MySQL an index of the foreign key's name stands for the key itself
        if (fk.isPhysicalConstraint() && (tableInfo == null || (tableInfo.getForeignKeyMetadata(fk.getName()) == null && (!(dialect instanceof MySQLDialect) || tableInfo.getIndexMetadata(fk.getName()) == null))))
        {
          // Example: when the table is missing, every physical key is created. When the table
          // exists on MySQL and the key is absent from the key metadata but an index with its name
          // exists, the key is skipped.
          script.add(fk.sqlCreateString(dialect, mapping, defaultCatalog, defaultSchema));
        }
      }
    }
    
    Iterator<Index> indexes = table.getIndexIterator();
    while (indexes.hasNext())
    {
      Index index = indexes.next();
      
      // Only an existing table with a named index can match metadata; an unnamed index is emitted
      // on every run.
      if (tableInfo != null && StringHelper.isNotEmpty(index.getName()))
      {
        IndexMetadata meta = tableInfo.getIndexMetadata(index.getName());
        if (meta != null)
        {
          continue;
        }
      }
      
      script.add(index.sqlCreateString(dialect, mapping, defaultCatalog, defaultSchema));
    }
    
    // A generator is created only when its key names neither an existing sequence nor an existing
    // table; a subclass yields no generators here.
    for (PersistentIdentifierGenerator generator : getGenerators(dialect, configuration, pc))
    {
      Object key = generator.generatorKey();
      
      if (!databaseMetadata.isSequence(key) && !databaseMetadata.isTable(key))
      {
        for (String line : generator.sqlCreateStrings(dialect))
        {
          script.add(line);
        }
      }
    }
    
    return script;
  }
  
  /**
   * The persistent identifier generators of a root entity, by generator key; a subclass shares those of its root.
   */
  @SuppressWarnings("unchecked")
  private static Iterable<PersistentIdentifierGenerator> getGenerators(Dialect dialect, Configuration configuration, PersistentClass pc)
  {
    // Keyed by generator key, so an aggregator registering the same key twice keeps one generator,
    // and the values come back in key order.
    TreeMap generators = new TreeMap();
    
    // This test must come before the RootClass cast below, which a subclass mapping would fail.
    if (pc.isInherited())
    {
      return generators.values();
    }
    
    // Built fresh on each call from the identifier mapping, with the configured default catalog
    // and schema.
    IdentifierGenerator ig = pc.getIdentifier().createIdentifierGenerator(configuration.getIdentifierGeneratorFactory(), dialect, configuration.getProperty(Environment.DEFAULT_CATALOG), configuration.getProperty(Environment.DEFAULT_SCHEMA), (RootClass) pc);
    
    if (ig instanceof PersistentIdentifierGenerator)
    {
      generators.put(((PersistentIdentifierGenerator) ig).generatorKey(), ig);
    }
    else if (ig instanceof IdentifierGeneratorAggregator)
    {
      ((IdentifierGeneratorAggregator) ig).registerPersistentGenerators(generators);
    }
    
    return generators.values();
  }
  
  /**
   * No metadata is read here, so drop statements are produced even for keys or tables that do not
   * exist; execute then only logs their failure.
   */
  private static List<String> getDropDdl(Dialect dialect, Configuration configuration, PersistentClass pc)
  {
    List<String> script = new LinkedList<String>();
    Table table = pc.getTable();
    String defaultCatalog = configuration.getProperty(Environment.DEFAULT_CATALOG);
    String defaultSchema = configuration.getProperty(Environment.DEFAULT_SCHEMA);
    
    Iterator keys = table.getForeignKeyIterator();
    while (keys.hasNext())
    {
      ForeignKey fk = (ForeignKey) keys.next();
      if (fk.isPhysicalConstraint())
      {
        script.add(fk.sqlDropString(dialect, defaultCatalog, defaultSchema));
      }
    }
    
    script.add(table.sqlDropString(dialect, defaultCatalog, defaultSchema));
    
    return script;
  }
}
