// Stands in for HA-JDBC's DB2 dialect.
package net.sf.hajdbc.dialect.db2;

import net.sf.hajdbc.dialect.StandardDialect;

public class DB2Dialect extends StandardDialect
{
}
