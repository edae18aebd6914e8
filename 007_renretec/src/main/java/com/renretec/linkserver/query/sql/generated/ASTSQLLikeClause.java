package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node for a LIKE clause; constructors only pass through.
 */
public class ASTSQLLikeClause extends SimpleNode {
  public ASTSQLLikeClause(int id) {
    super(id);
  }

  public ASTSQLLikeClause(SqlParser p, int id) {
    super(p, id);
  }

}
