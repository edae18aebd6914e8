/*
 * Creates, alters and drops database tables for Hibernate mappings. One updateSchema runs a full
 * SchemaUpdate, then applies extra raw SQL statements, and does nothing under cluster read-only
 * failover. The other builds DDL for a single PersistentClass by comparing its mapped Table with
 * live JDBC metadata. It then runs each statement on its own, logging failures instead of
 * stopping. removeSchema drops a class's physical foreign keys and then its table in the same
 * statement-by-statement way.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.plugin.persistence.sql.dao.HibernateDatabaseHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.MappingException;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.MySQLDialect;
import org.hibernate.engine.spi.Mapping;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.IdentifierGeneratorAggregator;
import org.hibernate.id.PersistentIdentifierGenerator;
import org.hibernate.mapping.ForeignKey;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.Table;
import org.hibernate.tool.hbm2ddl.DatabaseMetadata;
import org.hibernate.tool.hbm2ddl.IndexMetadata;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;
import org.hibernate.tool.hbm2ddl.TableMetadata;
import org.hibernate.internal.util.StringHelper;

public class SchemaHelper
{
  /**
   * Runs the full update with execute(true, true), then logs each exception SchemaUpdate collected
   * as a warning rather than failing. Any error, including the DaoException thrown for the extra
   * statements, is caught by the outer catch and rethrown inside a DaoException with the
   * schema-update prefix.
   */
  public static void updateSchema(SchemaUpdate updater, ConnectionProvider connectionProvider, List<String> additionalSqlStatements)
    throws DaoException
  {
    try
    {
      if (Server.getConfig().isClusterReadOnlyFailover())
      {
        return;
      }

      updater.execute(true, true);

      for (Object o : updater.getExceptions())
      {
        Exception ex = (Exception) o;
        Logger.getLogger("ag.database").warn("Error occurred during database schema update", ex);
      }

      if (additionalSqlStatements != null)
      {
        Connection connection = null;
        try
        {
          connection = connectionProvider.getConnection();

          for (String sql : additionalSqlStatements)
          {
            // Empty lines and lines starting with # are skipped, so a list can carry comment lines
            // that are never executed.
            if (sql.length() == 0 || sql.startsWith("#"))
            {
              continue;
            }

            Logger.getLogger("ag.database").info("Executing SQL statement '" + sql + "'");

            HibernateDatabaseHelper.executeNativeUpdateQuery(connection, sql);
          }
        }
        catch (Exception ex)
        {
          // The first failing extra statement stops the loop; statements before it have already
          // run.
          throw new DaoException(Lsres.get().getString("daoErrInCustomSchemaUpdActions") + ex.getMessage(), ex);
        }
        finally
        {
          if (connection != null)
          {
            connectionProvider.closeConnection(connection);
          }
        }
      }
    }
    catch (Exception ex)
    {
      throw new DaoException(Lsres.get().getString("daoErrUpdatingDatabaseSchema") + ex.getMessage(), ex);
    }
  }

  /**
   * DDL is computed first by getUpdateDdl, which opens and closes its own second connection. Each
   * statement then runs separately, and a failing one is logged as a warning and skipped so later
   * statements still run.
   */
  public static void updateSchema(Dialect dialect, ConnectionProvider connectionProvider, Configuration configuration, PersistentClass pc)
    throws DaoException
  {
    Connection connection = null;
    try
    {
      long startTime = System.currentTimeMillis();

      connection = connectionProvider.getConnection();

      for (String sql : getUpdateDdl(dialect, connectionProvider, configuration, pc))
      {
        try
        {
          HibernateDatabaseHelper.executeNativeUpdateQuery(connection, sql);
        }
        catch (Exception ex)
        {
          Logger.getLogger("ag.database").log(Level.WARN, "Unsuccessful: " + sql + " (" + ex.getMessage() + ")");
        }
      }

      Logger.getLogger("ag.database").info("Created/updated database schema for '" + pc.getEntityName() + "' in " + (System.currentTimeMillis() - startTime) + " ms");
    }
    catch (SQLException ex)
    {
      // Only a SQLException, such as one from getConnection, lands here; a DaoException from
      // getUpdateDdl propagates as is.
      throw new DaoException(ex.getMessage(), ex);
    }
    finally
    {
      try
      {
        if (connection != null)
        {
          connectionProvider.closeConnection(connection);
        }
      }
      catch (SQLException ex)
      {
        throw new DaoException(ex);
      }
    }
  }

  /**
   * Synchronized on the SchemaHelper class, so concurrent removals run one at a time. As in the
   * update, each drop statement runs on its own and a failure is only logged.
   */
  public static synchronized void removeSchema(Dialect dialect, ConnectionProvider connectionProvider, Configuration configuration, PersistentClass pc)
    throws DaoException
  {
    Connection connection = null;
    try
    {
      long startTime = System.currentTimeMillis();

      connection = connectionProvider.getConnection();

      for (String sql : getDropDdl(dialect, configuration, pc))
      {
        try
        {
          HibernateDatabaseHelper.executeNativeUpdateQuery(connection, sql);
        }
        catch (Exception ex)
        {
          Logger.getLogger("ag.database").warn("Unsuccessful: " + sql + " (" + ex.getMessage() + ")");
        }
      }

      Logger.getLogger("ag.database").info("Removed database schema for '" + pc.getEntityName() + "' in " + (System.currentTimeMillis() - startTime) + " ms");
    }
    catch (SQLException ex)
    {
      throw new DaoException(ex.getMessage(), ex);
    }
    finally
    {
      try
      {
        if (connection != null)
        {
          connectionProvider.closeConnection(connection);
        }
      }
      catch (SQLException ex)
      {
        throw new DaoException(ex);
      }
    }
  }

  /**
   * Produces the DDL that brings one class's table up to date. It emits CREATE TABLE when JDBC
   * metadata has no such table, otherwise the ALTER statements Hibernate derives from the existing
   * table metadata. Table comments, foreign keys, indexes and identifier generator objects follow
   * in that order, so each constraint comes after the table statement it needs.
   */
  private static List<String> getUpdateDdl(Dialect dialect, ConnectionProvider provider, Configuration configuration, PersistentClass pClass)
    throws DaoException
  {
    Connection connection = null;
    try
    {
      List<String> script = new LinkedList<String>();
      connection = provider.getConnection();
      DatabaseMetadata databaseMetadata = new DatabaseMetadata(connection, dialect);
      Mapping mapping = configuration.buildMapping();
      String defaultCatalog = configuration.getProperty(Environment.DEFAULT_CATALOG);
      String defaultSchema = configuration.getProperty(Environment.DEFAULT_SCHEMA);
      Table table = pClass.getTable();
      // The lookup falls back to the configured default schema and catalog when the mapping names
      // none.
      TableMetadata tableInfo = databaseMetadata.getTableMetadata(table.getName(), (table.getSchema() == null) ? defaultSchema
                                                                  : table.getSchema(), (table.getCatalog() == null) ? defaultCatalog
                                                                  : table.getCatalog(), table.isQuoted());
      if (tableInfo == null)
      {
        script.add(table.sqlCreateString(dialect, mapping, defaultCatalog, defaultSchema));
      }
      else
      {
        Iterator<String> subiter = table.sqlAlterStrings(dialect, mapping, tableInfo, defaultCatalog, defaultSchema);
        while (subiter.hasNext())
        {
          script.add(subiter.next());
        }
      }
      Iterator<String> comments = table.sqlCommentStrings(dialect, defaultCatalog, defaultSchema);
      while (comments.hasNext())
      {
        script.add(comments.next());
      }
      // Foreign keys are emitted only when the dialect supports ALTER TABLE.
      if (dialect.hasAlterTable())
      {
        Iterator subIter = table.getForeignKeyIterator();
        while (subIter.hasNext())
        {
          ForeignKey fk = (ForeignKey) subIter.next();
          if (fk.isPhysicalConstraint())
          {
            // A key is added when the table is new, or when no foreign key of that name exists; on
            // MySQL it is also skipped if an index with that name exists.
            boolean create = tableInfo == null || (tableInfo.getForeignKeyMetadata(fk.getName()) == null && (!(dialect instanceof MySQLDialect) || tableInfo.getIndexMetadata(fk.getName()) == null));
            if (create)
            {
              script.add(fk.sqlCreateString(dialect, mapping, defaultCatalog, defaultSchema));
            }
          }
        }
      }
      Iterator subIter = table.getIndexIterator();
      while (subIter.hasNext())
      {
        Index index = (Index) subIter.next();
        // Named indexes already present are skipped; an index with an empty name, or any index on
        // a new table, is always emitted.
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
      Iterator iter = iterateGenerators(dialect, configuration, pClass);
      while (iter.hasNext())
      {
        PersistentIdentifierGenerator generator = (PersistentIdentifierGenerator) iter.next();
        Object key = generator.generatorKey();
        // Generator objects are created only when the key matches neither an existing sequence nor
        // an existing table.
        if (!databaseMetadata.isSequence(key) && !databaseMetadata.isTable(key))
        {
          String[] lines = generator.sqlCreateStrings(dialect);
          for (int i = 0; i < lines.length; i++)
          {
            script.add(lines[i]);
          }
        }
      }
      return script;
    }
    catch (Exception ex)
    {
      throw new DaoException(ex.getMessage(), ex);
    }
    finally
    {
      try
      {
        if (provider != null && connection != null)
        {
          provider.closeConnection(connection);
        }
      }
      catch (SQLException ex)
      {
        throw new DaoException(ex);
      }
    }
  }

  /**
   * Collects persistent identifier generators in a TreeMap keyed by generatorKey, so equal keys
   * collapse to one entry and iteration follows key order. An inherited class returns an empty
   * iterator before the cast to RootClass is reached.
   */
  private static Iterator iterateGenerators(Dialect dialect, Configuration configuration, PersistentClass pc)
    throws MappingException
  {
    TreeMap generators = new TreeMap();
    String defaultCatalog = configuration.getProperty(Environment.DEFAULT_CATALOG);
    String defaultSchema = configuration.getProperty(Environment.DEFAULT_SCHEMA);

    if (pc.isInherited())
    {
      return generators.values().iterator();
    }

    IdentifierGenerator ig = pc.getIdentifier().createIdentifierGenerator(
      configuration.getIdentifierGeneratorFactory(), dialect, defaultCatalog, defaultSchema, (RootClass) pc);
    if (ig instanceof PersistentIdentifierGenerator)
    {
      generators.put(((PersistentIdentifierGenerator) ig).generatorKey(), ig);
    }
    else if (ig instanceof IdentifierGeneratorAggregator)
    {
      ((IdentifierGeneratorAggregator) ig).registerPersistentGenerators(generators);
    }
    return generators.values().iterator();
  }

  /**
   * Lists the drop of each physical foreign key before the drop of the table itself. No database
   * metadata is read, so the statements are produced whether or not those objects exist.
   */
  private static List<String> getDropDdl(Dialect dialect, Configuration configuration, PersistentClass pClass)
  {
    List<String> script = new LinkedList<String>();
    Table table = pClass.getTable();
    String defaultCatalog = configuration.getProperties().getProperty(Environment.DEFAULT_CATALOG);
    String defaultSchema = configuration.getProperties().getProperty(Environment.DEFAULT_SCHEMA);
    Iterator subIter = table.getForeignKeyIterator();
    while (subIter.hasNext())
    {
      ForeignKey fk = (ForeignKey) subIter.next();
      if (fk.isPhysicalConstraint())
      {
        script.add(fk.sqlDropString(dialect, defaultCatalog, defaultSchema));
      }
    }
    script.add(table.sqlDropString(dialect, defaultCatalog, defaultSchema));
    return script;
  }
}
