// Stands in for HA-JDBC's Derby dialect.
package net.sf.hajdbc.dialect.derby;

import net.sf.hajdbc.dialect.StandardDialect;

public class DerbyDialect extends StandardDialect
{
}
