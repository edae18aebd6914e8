package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node for an exponent expression; constructors only pass through.
 */
public class ASTSQLExpotentExpression extends SimpleNode {
  public ASTSQLExpotentExpression(int id) {
    super(id);
  }

  public ASTSQLExpotentExpression(SqlParser p, int id) {
    super(p, id);
  }

}
