// Stands in for HA-JDBC's MaxDB dialect.
package net.sf.hajdbc.dialect.maxdb;

import net.sf.hajdbc.dialect.StandardDialect;

public class MaxDBDialect extends StandardDialect
{
}
