package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node for a function call; constructors only pass through.
 */
public class ASTFunctionCall extends SimpleNode {
  public ASTFunctionCall(int id) {
    super(id);
  }

  public ASTFunctionCall(SqlParser p, int id) {
    super(p, id);
  }


}
