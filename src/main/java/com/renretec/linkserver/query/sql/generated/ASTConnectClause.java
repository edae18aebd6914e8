/*
 * Adds nothing to SimpleNode: both constructors pass the id, and the parser when given, straight
 * up. Its name matches tree constant 19.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTConnectClause extends SimpleNode {
  public ASTConnectClause(int id) {
    super(id);
  }

  public ASTConnectClause(SqlParser p, int id) {
    super(p, id);
  }

}
