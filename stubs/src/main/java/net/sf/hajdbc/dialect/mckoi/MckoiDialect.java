// Stands in for HA-JDBC's Mckoi dialect.
package net.sf.hajdbc.dialect.mckoi;

import net.sf.hajdbc.dialect.StandardDialect;

public class MckoiDialect extends StandardDialect
{
}
