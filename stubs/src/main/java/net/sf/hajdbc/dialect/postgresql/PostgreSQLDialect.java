// Stands in for HA-JDBC's PostgreSQL dialect.
package net.sf.hajdbc.dialect.postgresql;

import net.sf.hajdbc.dialect.StandardDialect;

public class PostgreSQLDialect extends StandardDialect
{
}
