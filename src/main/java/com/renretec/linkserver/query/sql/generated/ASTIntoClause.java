/*
 * Thin SimpleNode subtype: the constructors forward their arguments unchanged and no members are
 * added. Its name matches tree constant 13.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTIntoClause extends SimpleNode {
  public ASTIntoClause(int id) {
    super(id);
  }

  public ASTIntoClause(SqlParser p, int id) {
    super(p, id);
  }

}
