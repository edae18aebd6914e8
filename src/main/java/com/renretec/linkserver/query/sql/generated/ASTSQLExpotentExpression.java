/*
 * Adds nothing to SimpleNode; both constructors delegate unchanged, one taking the parser as well
 * as the id. Its name matches tree constant 34.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTSQLExpotentExpression extends SimpleNode {
  public ASTSQLExpotentExpression(int id) {
    super(id);
  }

  public ASTSQLExpotentExpression(SqlParser p, int id) {
    super(p, id);
  }

}
