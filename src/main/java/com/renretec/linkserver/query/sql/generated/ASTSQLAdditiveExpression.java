/*
 * Defines no fields or methods beyond two constructors that delegate to SimpleNode with the same
 * arguments; its name matches tree constant 32.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTSQLAdditiveExpression extends SimpleNode {
  public ASTSQLAdditiveExpression(int id) {
    super(id);
  }

  public ASTSQLAdditiveExpression(SqlParser p, int id) {
    super(p, id);
  }

}
