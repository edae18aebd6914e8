/*
 * A SimpleNode subtype with no fields of its own; each constructor forwards its arguments to
 * super. Shares its name with tree constant 23.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTForUpdateClause extends SimpleNode {
  public ASTForUpdateClause(int id) {
    super(id);
  }

  public ASTForUpdateClause(SqlParser p, int id) {
    super(p, id);
  }

}
