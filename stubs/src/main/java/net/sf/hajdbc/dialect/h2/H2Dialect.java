// Stands in for HA-JDBC's H2 dialect.
package net.sf.hajdbc.dialect.h2;

import net.sf.hajdbc.dialect.StandardDialect;

public class H2Dialect extends StandardDialect
{
}
