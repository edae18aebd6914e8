package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node holding a number or identifier; constructors only pass through.
 */
public class ASTNumOrID extends SimpleNode {
  public ASTNumOrID(int id) {
    super(id);
  }

  public ASTNumOrID(SqlParser p, int id) {
    super(p, id);
  }

}
