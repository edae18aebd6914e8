/*
 * Node subtype inheriting everything from SimpleNode; the constructors only forward the id and
 * optional parser. Name matches tree constant 25.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTSQLAndExpression extends SimpleNode {
  public ASTSQLAndExpression(int id) {
    super(id);
  }

  public ASTSQLAndExpression(SqlParser p, int id) {
    super(p, id);
  }

}
