package com.renretec.linkserver.query.sql.generated;

/**
 * Tree node for a function argument list; constructors only pass through.
 */
public class ASTSQLArguments extends SimpleNode {
  public ASTSQLArguments(int id) {
    super(id);
  }

  public ASTSQLArguments(SqlParser p, int id) {
    super(p, id);
  }

}
