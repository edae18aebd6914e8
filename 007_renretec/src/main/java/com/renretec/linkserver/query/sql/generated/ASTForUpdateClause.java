package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node for a FOR UPDATE clause; constructors only pass through.
 */
public class ASTForUpdateClause extends SimpleNode {
  public ASTForUpdateClause(int id) {
    super(id);
  }

  public ASTForUpdateClause(SqlParser p, int id) {
    super(p, id);
  }

}
