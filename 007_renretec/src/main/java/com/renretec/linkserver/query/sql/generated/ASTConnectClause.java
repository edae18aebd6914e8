package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node for a CONNECT clause; both constructors just pass through.
 */
public class ASTConnectClause extends SimpleNode {
  public ASTConnectClause(int id) {
    super(id);
  }

  public ASTConnectClause(SqlParser p, int id) {
    super(p, id);
  }

}
