package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node for a GROUP BY clause; constructors only pass through.
 */
public class ASTGroupByClause extends SimpleNode {
  public ASTGroupByClause(int id) {
    super(id);
  }

  public ASTGroupByClause(SqlParser p, int id) {
    super(p, id);
  }

}
