/*
 * A SimpleNode subclass defining only two forwarding constructors, one with and one without the
 * parser; its name matches tree constant 37.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTOuterExpression extends SimpleNode {
  public ASTOuterExpression(int id) {
    super(id);
  }

  public ASTOuterExpression(SqlParser p, int id) {
    super(p, id);
  }

}
