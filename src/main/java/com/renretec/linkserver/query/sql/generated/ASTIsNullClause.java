/*
 * Empty specialisation of SimpleNode; both constructors delegate directly, so all node behaviour
 * comes from the superclass. Name matches tree constant 9.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTIsNullClause extends SimpleNode {
  public ASTIsNullClause(int id) {
    super(id);
  }

  public ASTIsNullClause(SqlParser p, int id) {
    super(p, id);
  }

}
