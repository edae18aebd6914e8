/*
 * SimpleNode subtype whose only code is two constructors forwarding to super; jjtNodeName index 24
 * carries the same name.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTSQLExpression extends SimpleNode {
  public ASTSQLExpression(int id) {
    super(id);
  }

  public ASTSQLExpression(SqlParser p, int id) {
    super(p, id);
  }

}
