/*
 * Empty SimpleNode subtype; each constructor delegates its arguments unchanged. Its name matches
 * the last tree constant, 39.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTSubQuery extends SimpleNode {
  public ASTSubQuery(int id) {
    super(id);
  }

  public ASTSubQuery(SqlParser p, int id) {
    super(p, id);
  }

}
