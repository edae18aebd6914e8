/*
 * Subclass of SimpleNode whose constructors do nothing but forward the id and optional parser; its
 * name sits at tree constant 20.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTGroupByClause extends SimpleNode {
  public ASTGroupByClause(int id) {
    super(id);
  }

  public ASTGroupByClause(SqlParser p, int id) {
    super(p, id);
  }

}
