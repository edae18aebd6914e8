package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node for a general SQL expression; constructors only pass through.
 */
public class ASTSQLExpression extends SimpleNode {
  public ASTSQLExpression(int id) {
    super(id);
  }

  public ASTSQLExpression(SqlParser p, int id) {
    super(p, id);
  }

}
