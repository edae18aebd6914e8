/*
 * Base for executors that run a parsed SQL statement against contexts and return a JDBC ResultSet,
 * with a data cache and warnings collector shared with subclasses. createExecutorFor picks the
 * subclass and supports only SELECT statements.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.linkserver.plugin.context.queries.sql.model.SelectStatement;
import com.renretec.linkserver.plugin.context.queries.sql.model.Statement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class Executor
{
    protected DataCache dataCache;
    protected SQLWarnings warnings;

    protected Executor()
    {
    }

    /**
     * Any other statement type, including null, raises IllegalArgumentException.
     */
    public static Executor createExecutorFor(Statement s)
    {
        if (s instanceof SelectStatement)
            return new SelectExecutor((SelectStatement) s);

        throw new IllegalArgumentException("Unsupported statement type: " + s);
    }

    public abstract ResultSet executeQuery(ContextManager contextManager, CallerController callerController, Connection conn, Object... params) throws SQLException;

    public abstract void dropTables(Connection conn) throws SQLException;

    public DataCache getDataCache()
    {
        return dataCache;
    }

    /**
     * A null argument is ignored, so any collector already set is kept.
     */
    public void setWarnings(SQLWarnings warnings)
    {
        if (warnings != null)
            this.warnings = warnings;
    }

    public SQLWarnings getWarnings()
    {
        return warnings;
    }
}
