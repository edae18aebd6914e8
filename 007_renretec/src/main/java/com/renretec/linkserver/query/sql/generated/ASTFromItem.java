package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node for one FROM item; constructors only pass through.
 */
public class ASTFromItem extends SimpleNode {
  public ASTFromItem(int id) {
    super(id);
  }

  public ASTFromItem(SqlParser p, int id) {
    super(p, id);
  }

}
