/*
 * SimpleNode subclass with no members beyond two delegating constructors, with and without the
 * parser; tree constant 10 bears its name.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTSelectStatement extends SimpleNode {
  public ASTSelectStatement(int id) {
    super(id);
  }

  public ASTSelectStatement(SqlParser p, int id) {
    super(p, id);
  }

}
