/*
 * SimpleNode subtype with forwarding constructors only and no fields or overrides; jjtNodeName
 * entry 17 has the same name.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTJoinClause extends SimpleNode {
  public ASTJoinClause(int id) {
    super(id);
  }

  public ASTJoinClause(SqlParser p, int id) {
    super(p, id);
  }

}
