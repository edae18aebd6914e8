// Stands in for HA-JDBC's Firebird dialect.
package net.sf.hajdbc.dialect.firebird;

import net.sf.hajdbc.dialect.StandardDialect;

public class FirebirdDialect extends StandardDialect
{
}
