/*
 * SimpleNode subtype defined only by two forwarding constructors; jjtNodeName index 18 holds the
 * same name.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTWhereClause extends SimpleNode {
  public ASTWhereClause(int id) {
    super(id);
  }

  public ASTWhereClause(SqlParser p, int id) {
    super(p, id);
  }

}
