// Stands in for HA-JDBC's Sybase dialect.
package net.sf.hajdbc.dialect.sybase;

import net.sf.hajdbc.dialect.StandardDialect;

public class SybaseDialect extends StandardDialect
{
}
