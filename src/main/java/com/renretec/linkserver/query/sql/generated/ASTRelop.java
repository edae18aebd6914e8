/*
 * Plain SimpleNode subtype whose constructors simply call super; jjtNodeName[4] is Relop, the same
 * name as this class.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTRelop extends SimpleNode {
  public ASTRelop(int id) {
    super(id);
  }

  public ASTRelop(SqlParser p, int id) {
    super(p, id);
  }

}
