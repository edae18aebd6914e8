package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node for a FROM clause; constructors only pass through.
 */
public class ASTFromClause extends SimpleNode {
  public ASTFromClause(int id) {
    super(id);
  }

  public ASTFromClause(SqlParser p, int id) {
    super(p, id);
  }

}
