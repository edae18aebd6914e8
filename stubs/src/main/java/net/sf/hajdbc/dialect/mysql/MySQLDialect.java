// Stands in for HA-JDBC's MySQL dialect.
package net.sf.hajdbc.dialect.mysql;

import net.sf.hajdbc.dialect.StandardDialect;

public class MySQLDialect extends StandardDialect
{
}
