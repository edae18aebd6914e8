/*
 * Plain subclass of SimpleNode whose constructors only pass along the id and optional parser; its
 * name matches tree constant 2.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTTableColumn extends SimpleNode {
  public ASTTableColumn(int id) {
    super(id);
  }

  public ASTTableColumn(SqlParser p, int id) {
    super(p, id);
  }

}
