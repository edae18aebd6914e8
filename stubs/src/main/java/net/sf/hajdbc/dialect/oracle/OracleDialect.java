// Stands in for HA-JDBC's Oracle dialect.
package net.sf.hajdbc.dialect.oracle;

import net.sf.hajdbc.dialect.StandardDialect;

public class OracleDialect extends StandardDialect
{
}
