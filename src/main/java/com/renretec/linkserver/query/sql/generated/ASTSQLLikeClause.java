/*
 * Thin subclass: both constructors pass their arguments to SimpleNode and nothing is overridden.
 * Tree constant 30 has this name.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTSQLLikeClause extends SimpleNode {
  public ASTSQLLikeClause(int id) {
    super(id);
  }

  public ASTSQLLikeClause(SqlParser p, int id) {
    super(p, id);
  }

}
