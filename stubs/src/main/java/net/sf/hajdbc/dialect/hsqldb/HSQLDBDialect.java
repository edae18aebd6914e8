// Stands in for HA-JDBC's HSQLDB dialect.
package net.sf.hajdbc.dialect.hsqldb;

import net.sf.hajdbc.dialect.StandardDialect;

public class HSQLDBDialect extends StandardDialect
{
}
