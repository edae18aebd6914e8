/*
 * Bare SimpleNode subclass whose two constructors only call super with the same arguments;
 * jjtNodeName index 16 holds its name.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTFromItem extends SimpleNode {
  public ASTFromItem(int id) {
    super(id);
  }

  public ASTFromItem(SqlParser p, int id) {
    super(p, id);
  }

}
