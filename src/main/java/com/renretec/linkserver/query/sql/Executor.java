/*
 * createExecutorFor picks the concrete subclass for a statement, and subclasses run the query and
 * drop or clear their tables. They share the data cache and warning collector held in this base
 * class.
 */
package com.renretec.linkserver.query.sql;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.linkserver.query.sql.model.SelectStatement;
import com.renretec.linkserver.query.sql.model.Statement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class Executor {
	
	protected DataCache dataCache;
	protected SQLWarnings warnings;
	
	protected Executor() {
	}
	
	public abstract ResultSet executeQuery(CallerController caller, Connection dbMetaDataConnection, Object... args)
			throws SQLException;
	
	public abstract void dropTables(Connection dbMetaDataConnection) throws SQLException;
	
	public abstract void clearTables(Connection dbMetaDataConnection) throws SQLException;
	
	/**
	 * Only SelectStatement is supported; any other statement, including null, throws
	 * IllegalArgumentException.
	 */
	public static Executor createExecutorFor(Statement s) {
		if (s instanceof SelectStatement) {
			return new SelectExecutor((SelectStatement) s);
		}
		
		throw new IllegalArgumentException("Unsupported statement type: " + s);
	}
	
	public DataCache getDataCache() {
		return dataCache;
	}
	
	/**
	 * A null argument is ignored, so an existing warning collector is kept.
	 */
	public void setWarnings(SQLWarnings warnings) {
		if (warnings != null) {
			this.warnings = warnings;
		}
	}
	
	public SQLWarnings getWarnings() {
		return warnings;
	}
	
}
