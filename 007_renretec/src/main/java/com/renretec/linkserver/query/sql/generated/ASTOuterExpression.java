package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node for an outer expression; constructors only pass through.
 */
public class ASTOuterExpression extends SimpleNode {
  public ASTOuterExpression(int id) {
    super(id);
  }

  public ASTOuterExpression(SqlParser p, int id) {
    super(p, id);
  }

}
