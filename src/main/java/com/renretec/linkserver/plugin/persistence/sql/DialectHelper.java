/*
 * Resolves the configured SQL dialect into a Hibernate Dialect, and completes bare class names
 * with Hibernate's dialect package.
 */
package com.renretec.linkserver.plugin.persistence.sql;

import com.renretec.aggregate.common.server.ServerConfig;

import java.util.Properties;

import org.hibernate.cfg.Environment;
import org.hibernate.dialect.Dialect;

public class DialectHelper
{
    public static String createDialectName(ServerConfig config)
    {
	String dialect = config.getDatabaseSqlDialect();

	// A name with no dot counts as a bare class name, so "MySQLDialect" becomes
	// "org.hibernate.dialect.MySQLDialect"; qualified names pass through unchanged.
	if (dialect.indexOf('.') == -1)
	    dialect = "org.hibernate.dialect." + dialect;

	return dialect;
    }

    public static Dialect createDialect(ServerConfig config)
    {
	String dialectName = createDialectName(config);
	Properties props = new Properties();
	props.put(Environment.DIALECT, dialectName);
	return Dialect.getDialect(props);
    }
}
