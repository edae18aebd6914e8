/*
 * Provides JDBC utilities for the server's database layer. It runs a raw SELECT and wraps the rows
 * in a DataTable, and binds a list of values onto a prepared statement. It also lists the
 * selectable SQL dialect names with their display labels. The default driver, URL, user name and
 * dialect are all chosen by whether the Derby embedded driver class can be loaded, with HSQLDB as
 * the alternative.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DataTableSqlHelper;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DatabaseHelper {

    public static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
	public static final String HSQL_DRIVER = "org.hsqldb.jdbc.JDBCDriver";

	/**
	 * The result set is wrapped before the statement is closed, because closing a JDBC statement
	 * also closes its result set. Any failure, including a failed close, is rethrown as
	 * DaoException.
	 */
	public static DataTable executeNativeSelectQuery(Connection connection, String sql) throws DaoException {
		Statement stmt = null;

		try {
			Log.DATABASE.debug("Executing native selection query: " + sql);

			stmt = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = stmt.executeQuery(sql);
			DataTable res = DataTableSqlHelper.wrap(rs,Server.getCallerController());
			stmt.close();

			return res;
		} catch (Exception ex) {
			throw new DaoException(ex);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException ex) {
				throw new DaoException(ex);
			}
		}
	}

    /**
     * Binds values to placeholders 1 to n in list order. An empty list returns at once without
     * touching the statement. When parameter metadata is available and more values are supplied
     * than the query has placeholders, one error message is returned and the extra values stay
     * unbound. For example, with 2 placeholders and 3 values, the first two are bound and a single
     * error is added.
     */
    public static List<String> bindParameters(PreparedStatement pst, List parameters) throws SQLException {

        List<String> errors = new LinkedList<String>();

        if (parameters.isEmpty()) {
            return errors;
        }
        ParameterMetaData pmd = null;

        try {
            // Some drivers cannot report parameter metadata, so this failure is only logged.
            // Binding then proceeds without a count check.
            pmd = pst.getParameterMetaData();
        } catch (SQLException e) {
            Log.DATABASE.info("Statement '" + pst.toString() + "' doesn't support parameter meta data.", e);
        }

        for (int i = 0; i < parameters.size(); i++) {

        	if (pmd != null && i >= pmd.getParameterCount()) {

                errors.add("Number of parameters defined in the query (" + pmd.getParameterCount() + ") exceeds number of parameters supplied for execution (" + parameters.size() + ")");
                break;
            }

            Object parameter = parameters.get(i);

            if (parameter == null) {
            	// Nulls are bound as SQL NULL of type VARCHAR, since no type can be inferred from
            	// a null value.
            	pst.setNull(i + 1, Types.VARCHAR);
            } else if (parameter instanceof Timestamp) {
            	pst.setTimestamp(i + 1, (Timestamp) parameter);
            } else if (parameter instanceof String) {
            	pst.setString(i + 1, (String) parameter);
            } else {
            	pst.setObject(i + 1, parameter);
            }
        }

        return errors;
    }

    /**
     * Keys are dialect names and values are labels for display. The LinkedHashMap keeps this
     * listing order. The keys include the values returned by getDefaultDialect.
     */
    public static Map<Object, String> getSqlDialects() {
		Map<Object, String> dialects = new LinkedHashMap<Object, String>();

		dialects.put("Cache71Dialect", "InterSystems Cache");
		dialects.put("DB2Dialect", "DB2");
		dialects.put("DB2400Dialect", "DB2 AS/400");
		dialects.put("DB2390Dialect", "DB2 OS390");
		dialects.put("DerbyTenSevenDialect", "Apache Derby (v10.7 or above)");
		dialects.put("FirebirdDialect", "Firebird");
		dialects.put("FrontBaseDialect", "FrontBase");
		dialects.put("H2Dialect", "H2");
		dialects.put("HSQLDialect", "Hypersonic SQL");
		dialects.put("InformixDialect", "Informix");
		dialects.put("IngresDialect", "Ingres");
		dialects.put("InterbaseDialect", "Interbase");
		dialects.put("JDataStoreDialect", "JDataStore");
		dialects.put("MckoiDialect", "Mckoi SQL");
		dialects.put("MimerSQLDialect", "Mimer SQL");
		dialects.put("MySQLInnoDBDialect", "MySQL");
		dialects.put("MySQL5InnoDBDialect", "MySQL 5");
		dialects.put("OracleDialect", "Oracle (any version)");
		dialects.put("Oracle10gDialect", "Oracle 10g/11g");
		dialects.put("PointbaseDialect", "Pointbase");
		dialects.put("PostgreSQLDialect", "PostgreSQL");
		dialects.put("ProgressDialect", "Progress");
		dialects.put("SAPDBDialect", "SAP DB");
		dialects.put("SQLServerDialect", "Microsoft SQL Server");
		dialects.put("Sybase11Dialect", "Sybase 11");
		dialects.put("SybaseDialect", "Sybase");
		dialects.put("SybaseAnywhereDialect", "Sybase Anywhere");

		return dialects;
	}

    /**
     * Loading the driver class by name is the availability test. It is repeated on every call to
     * the default getters below.
     */
    private static boolean isDerbyAvailable() {
        try {
            Class.forName(DERBY_DRIVER);
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }

    public static String getDefaultDriver() {
        return isDerbyAvailable() ? DERBY_DRIVER : HSQL_DRIVER;
    }

    public static String getDefaultUrl() {
        // The Derby attribute create=true makes Derby create the database on first connection. The
        // HSQLDB URL points to a file database under a relative database directory.
        return isDerbyAvailable() ? "jdbc:derby:database;create=true" : "jdbc:hsqldb:file:database/server";
    }

    public static String getDefaultUsername() {
        return isDerbyAvailable() ? "" : "sa";
    }

    public static String getDefaultPassword() {
        return isDerbyAvailable() ? "" : "";
    }

    public static String getDefaultDialect() {
        return isDerbyAvailable() ? "DerbyTenSevenDialect" : "HSQLDialect";
    }
}
