package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node for one INTO item; constructors only pass through.
 */
public class ASTIntoItem extends SimpleNode {
  public ASTIntoItem(int id) {
    super(id);
  }

  public ASTIntoItem(SqlParser p, int id) {
    super(p, id);
  }


}
