package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node for a WHERE clause; constructors only pass through.
 */
public class ASTWhereClause extends SimpleNode {
  public ASTWhereClause(int id) {
    super(id);
  }

  public ASTWhereClause(SqlParser p, int id) {
    super(p, id);
  }

}
