package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node for one select-list item; constructors only pass through.
 */
public class ASTSelectItem extends SimpleNode {
  public ASTSelectItem(int id) {
    super(id);
  }

  public ASTSelectItem(SqlParser p, int id) {
    super(p, id);
  }


}
