package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node for a relational operator; constructors only pass through.
 */
public class ASTRelop extends SimpleNode {
  public ASTRelop(int id) {
    super(id);
  }

  public ASTRelop(SqlParser p, int id) {
    super(p, id);
  }

}
