/*
 * Empty SimpleNode subclass with two pass-through constructors, so it differs from its parent only
 * by type. Tree constant 36 shares its name.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTSQLArguments extends SimpleNode {
  public ASTSQLArguments(int id) {
    super(id);
  }

  public ASTSQLArguments(SqlParser p, int id) {
    super(p, id);
  }

}
