package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node for an outer join expression; constructors only pass through.
 */
public class ASTOuterJoinExpression extends SimpleNode {
  public ASTOuterJoinExpression(int id) {
    super(id);
  }

  public ASTOuterJoinExpression(SqlParser p, int id) {
    super(p, id);
  }

}
