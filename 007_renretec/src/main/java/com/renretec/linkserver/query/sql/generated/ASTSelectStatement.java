package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node for a SELECT statement; constructors only pass through.
 */
public class ASTSelectStatement extends SimpleNode {
  public ASTSelectStatement(int id) {
    super(id);
  }

  public ASTSelectStatement(SqlParser p, int id) {
    super(p, id);
  }

}
