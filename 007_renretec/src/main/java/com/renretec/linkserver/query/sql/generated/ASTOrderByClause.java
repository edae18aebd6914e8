package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node for an ORDER BY clause; constructors only pass through.
 */
public class ASTOrderByClause extends SimpleNode {
  public ASTOrderByClause(int id) {
    super(id);
  }

  public ASTOrderByClause(SqlParser p, int id) {
    super(p, id);
  }

}
