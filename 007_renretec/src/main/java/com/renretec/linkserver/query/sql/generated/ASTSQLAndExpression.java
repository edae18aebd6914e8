package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node for an AND expression; constructors only pass through.
 */
public class ASTSQLAndExpression extends SimpleNode {
  public ASTSQLAndExpression(int id) {
    super(id);
  }

  public ASTSQLAndExpression(SqlParser p, int id) {
    super(p, id);
  }

}
