/*
 * Adds no state to SimpleNode; the constructors take an id, with or without the parser, and pass
 * them on. Tree constant 15 bears this name.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTFromClause extends SimpleNode {
  public ASTFromClause(int id) {
    super(id);
  }

  public ASTFromClause(SqlParser p, int id) {
    super(p, id);
  }

}
