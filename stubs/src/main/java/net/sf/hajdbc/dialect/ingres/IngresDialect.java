// Stands in for HA-JDBC's Ingres dialect.
package net.sf.hajdbc.dialect.ingres;

import net.sf.hajdbc.dialect.StandardDialect;

public class IngresDialect extends StandardDialect
{
}
