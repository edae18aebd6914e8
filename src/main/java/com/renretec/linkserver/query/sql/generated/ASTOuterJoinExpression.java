/*
 * Holds no state of its own; each constructor hands its id, plus the parser in the two-argument
 * form, to SimpleNode. Tree constant 38 matches.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTOuterJoinExpression extends SimpleNode {
  public ASTOuterJoinExpression(int id) {
    super(id);
  }

  public ASTOuterJoinExpression(SqlParser p, int id) {
    super(p, id);
  }

}
