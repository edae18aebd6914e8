/*
 * Keeps a fixed number of in-memory HSQLDB data sources, sized from the server config when the
 * class loads, plus a shared AliasGenerator and a per-thread ThreadLocalEnvironment. getDataSource
 * picks a slot at random. On the first pick of a slot, prepareDataSource builds its data source.
 * It then opens one connection to declare a set of Java-backed SQL functions, and only after that
 * stores the source in the slot. While those functions are declared, the thread's context class
 * loader is switched to the queries plugin's loader when one is available, and the old loader is
 * put back afterwards. Query code on a thread stores its environment with setEnvironment and reads
 * it back with getEnvironment.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.ServerPluginDirector;
import com.renretec.linkserver.plugin.context.queries.sql.functions.ThreadLocalEnvironment;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.hsqldb.jdbc.JDBCDataSource;

public abstract class SQLSubsystem
{

  /**
   * Read once, during class initialization. It must be at least one: with zero the array is empty
   * and any index that getDataSource computes falls outside it.
   */
  private static final int DATABASE_COUNT = Server.getConfig().getExtQueryDataSources();

  /**
   * Slots stay null until prepareDataSource fills them, and a filled slot is never replaced.
   */
  private static DataSource[] DATA_SOURCES = new DataSource[DATABASE_COUNT];
  private static AliasGenerator ALIAS_GENERATOR = new AliasGenerator();
  
  /**
   * Each thread sees only the value it set itself; a thread that never called setEnvironment gets
   * null.
   */
  private static ThreadLocal<ThreadLocalEnvironment> ENVIRONMENT = new ThreadLocal<>();
  
  public static AliasGenerator getAliasGenerator()
  {
    return ALIAS_GENERATOR;
  }

  /**
   * Synchronized so that the null check and the creation in prepareDataSource run for one thread
   * at a time, and each slot is built only once.
   */
  public static synchronized DataSource getDataSource()
  {
    // Math.random() lies in [0, 1), so truncating its product with the count gives an index from 0
    // to count minus one; for example, with 4 databases and 0.73, the product is 2.92 and slot 2
    // is used.
    int num = new Double(Math.random() * DATABASE_COUNT).intValue();
    prepareDataSource(num);
    return DATA_SOURCES[num];
  }

  private static void prepareDataSource(int num)
  {
    // A slot that is already filled is reused as it is, so the functions are declared only once
    // per database.
    if (DATA_SOURCES[num] != null)
    {
      return;
    }

    JDBCDataSource jdbcDataSource = new JDBCDataSource();
    // Each slot gets its own named in-memory database, built from the slot number; slot 2, for
    // example, ends in aggregate2.
    jdbcDataSource.setDatabase("jdbc:hsqldb:mem:db-sql/aggregate" + num);
    jdbcDataSource.setUser("sa");
    jdbcDataSource.setPassword("");
    // Functions are declared before the slot is stored. If declaring them fails, the slot stays
    // null and is built again the next time it is picked.
    createCustomFunctions(jdbcDataSource);
    DATA_SOURCES[num] = jdbcDataSource;
  }

  private static void createCustomFunctions(JDBCDataSource ds)
  {
    try
    {
      Connection conn = ds.getConnection();
      // Saved so the finally block can restore it whatever happens during function creation.
      ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
      ServerPluginDirector pluginDirector = Server.getPluginDirector();
      if (pluginDirector != null)
      {
        // Looked up by the queries plugin's descriptor id. If there is no plugin director or no
        // such loader, the thread keeps its current loader.
        ClassLoader pluginLoader = 
            pluginDirector.getPluginManager()
                .getPluginClassLoader(pluginDirector.getPluginManager()
                   .getRegistry().getPluginDescriptor("com.renretec.linkserver.plugin.context.queries"));
        if (pluginLoader != null)
        {
          // Class lookups made on this thread while the CREATE FUNCTION statements run will then
          // go through the plugin's loader.
          Thread.currentThread().setContextClassLoader(pluginLoader);
        }
      }
      try
      {
        // Keys are the SQL statements to run. A HashMap keeps no insertion order, so the map gives
        // these statements no fixed order.
        Map<String, Boolean> functions = new HashMap<String, Boolean>();

        // Each EVALUATE_TO_* function is declared twice with the same Java method: once with a
        // trailing VARCHAR ARRAY of arguments and once without. The two forms differ only by
        // parameter list.
        String query = "CREATE FUNCTION EVALUATE_TO_STRING(expression VARCHAR(1000000000), defaultContext VARCHAR("
            + "1000000000), defaultTable VARCHAR(1000000000), arguments VARCHAR(1000000000) ARRAY) RETURNS CHAR VARYING("
            + "1000000000) LANGUAGE JAVA DETERMINISTIC NO SQL EXTERNAL NAME "
                                               + "'CLASSPATH:com.renretec.linkserver.plugin.context.queries.sql.functions.EvaluationFunctions.evaluateToString'";
        
        functions.put(query, true);
        query = "CREATE FUNCTION EVALUATE_TO_STRING(expression VARCHAR(1000000000), defaultContext VARCHAR("
            + "1000000000), defaultTable VARCHAR(1000000000)) RETURNS CHAR VARYING("
            + "1000000000) LANGUAGE JAVA DETERMINISTIC NO SQL EXTERNAL NAME "
            + "'CLASSPATH:com.renretec.linkserver.plugin.context.queries.sql.functions.EvaluationFunctions.evaluateToString'";

        functions.put(query, true);
        // The return types follow the suffix: CHAR VARYING for STRING, INT, BIGINT for LONG,
        // DOUBLE, BOOLEAN and DATE.
        query = "CREATE FUNCTION EVALUATE_TO_INT(expression VARCHAR(1000000000), defaultContext VARCHAR("
            + "1000000000), defaultTable VARCHAR(1000000000), arguments VARCHAR(1000000000) ARRAY) RETURNS INT LANGUAGE JAVA DETERMINISTIC NO SQL EXTERNAL NAME "
                                               + "'CLASSPATH:com.renretec.linkserver.plugin.context.queries.sql.functions.EvaluationFunctions.evaluateToInt'";
        
        functions.put(query, true);
        query = "CREATE FUNCTION EVALUATE_TO_INT(expression VARCHAR(1000000000), defaultContext VARCHAR("
            + "1000000000), defaultTable VARCHAR(1000000000)) RETURNS INT LANGUAGE JAVA DETERMINISTIC NO SQL EXTERNAL NAME "
            + "'CLASSPATH:com.renretec.linkserver.plugin.context.queries.sql.functions.EvaluationFunctions.evaluateToInt'";

        functions.put(query, true);
        query = "CREATE FUNCTION EVALUATE_TO_LONG(expression VARCHAR(1000000000), defaultContext VARCHAR("
            + "1000000000), defaultTable VARCHAR(1000000000), arguments VARCHAR(1000000000) ARRAY) RETURNS BIGINT LANGUAGE JAVA DETERMINISTIC NO SQL EXTERNAL NAME "
                                               + "'CLASSPATH:com.renretec.linkserver.plugin.context.queries.sql.functions.EvaluationFunctions.evaluateToLong'";
        
        functions.put(query, true);
        query = "CREATE FUNCTION EVALUATE_TO_LONG(expression VARCHAR(1000000000), defaultContext VARCHAR("
            + "1000000000), defaultTable VARCHAR(1000000000)) RETURNS BIGINT LANGUAGE JAVA DETERMINISTIC NO SQL EXTERNAL NAME "
            + "'CLASSPATH:com.renretec.linkserver.plugin.context.queries.sql.functions.EvaluationFunctions.evaluateToLong'";

        functions.put(query, true);
        query = "CREATE FUNCTION EVALUATE_TO_DOUBLE(expression VARCHAR(1000000000), defaultContext VARCHAR("
            + "1000000000), defaultTable VARCHAR(1000000000), arguments VARCHAR(1000000000) ARRAY) RETURNS DOUBLE LANGUAGE JAVA DETERMINISTIC NO SQL EXTERNAL NAME "
                                               + "'CLASSPATH:com.renretec.linkserver.plugin.context.queries.sql.functions.EvaluationFunctions.evaluateToDouble'";
        
        functions.put(query, true);
        query = "CREATE FUNCTION EVALUATE_TO_DOUBLE(expression VARCHAR(1000000000), defaultContext VARCHAR("
            + "1000000000), defaultTable VARCHAR(1000000000)) RETURNS DOUBLE LANGUAGE JAVA DETERMINISTIC NO SQL EXTERNAL NAME "
            + "'CLASSPATH:com.renretec.linkserver.plugin.context.queries.sql.functions.EvaluationFunctions.evaluateToDouble'";

        functions.put(query, true);
        query = "CREATE FUNCTION EVALUATE_TO_BOOLEAN(expression VARCHAR(1000000000), defaultContext VARCHAR("
            + "1000000000), defaultTable VARCHAR(1000000000), arguments VARCHAR(1000000000) ARRAY) RETURNS BOOLEAN LANGUAGE JAVA DETERMINISTIC NO SQL EXTERNAL NAME "
                                               + "'CLASSPATH:com.renretec.linkserver.plugin.context.queries.sql.functions.EvaluationFunctions.evaluateToBoolean'";
        
        functions.put(query, true);
        query = "CREATE FUNCTION EVALUATE_TO_BOOLEAN(expression VARCHAR(1000000000), defaultContext VARCHAR("
            + "1000000000), defaultTable VARCHAR(1000000000)) RETURNS BOOLEAN LANGUAGE JAVA DETERMINISTIC NO SQL EXTERNAL NAME "
            + "'CLASSPATH:com.renretec.linkserver.plugin.context.queries.sql.functions.EvaluationFunctions.evaluateToBoolean'";

        functions.put(query, true);
        query = "CREATE FUNCTION EVALUATE_TO_DATE(expression VARCHAR(1000000000), defaultContext VARCHAR("
            + "1000000000), defaultTable VARCHAR(1000000000), arguments VARCHAR(1000000000) ARRAY) RETURNS DATE LANGUAGE JAVA DETERMINISTIC NO SQL EXTERNAL NAME "
                                               + "'CLASSPATH:com.renretec.linkserver.plugin.context.queries.sql.functions.EvaluationFunctions.evaluateToDate'";
        
        functions.put(query, true);
        query = "CREATE FUNCTION EVALUATE_TO_DATE(expression VARCHAR(1000000000), defaultContext VARCHAR("
            + "1000000000), defaultTable VARCHAR(1000000000)) RETURNS DATE LANGUAGE JAVA DETERMINISTIC NO SQL EXTERNAL NAME "
            + "'CLASSPATH:com.renretec.linkserver.plugin.context.queries.sql.functions.EvaluationFunctions.evaluateToDate'";

        functions.put(query, true);
        
        // Runs every collected CREATE FUNCTION statement on this connection.
        TableHelper.executeQueries(conn, functions);
      }
      finally
      {
        // Restoring the loader here keeps the plugin loader from staying on the calling thread,
        // even when creation throws.
        Thread.currentThread().setContextClassLoader(oldLoader);
        conn.close();
      }
    }
    catch (SQLException ex)
    {
      // Turns the checked SQLException into an unchecked one, so callers of getDataSource see an
      // IllegalStateException.
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Binds the environment to the calling thread only, and it stays until this thread sets another.
   */
  public static void setEnvironment(ThreadLocalEnvironment env)
  {
    ENVIRONMENT.set(env);
  }
  
  public static ThreadLocalEnvironment getEnvironment()
  {
    return ENVIRONMENT.get();
  }
  
}
