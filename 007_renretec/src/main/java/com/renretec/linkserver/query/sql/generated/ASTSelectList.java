package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node for the select list; constructors only pass through.
 */
public class ASTSelectList extends SimpleNode {
  public ASTSelectList(int id) {
    super(id);
  }

  public ASTSelectList(SqlParser p, int id) {
    super(p, id);
  }


}
