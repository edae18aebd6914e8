/*
 * Adds no members to SimpleNode and passes each constructor's arguments straight to super; tree
 * constant 14 uses this name.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTIntoItem extends SimpleNode {
  public ASTIntoItem(int id) {
    super(id);
  }

  public ASTIntoItem(SqlParser p, int id) {
    super(p, id);
  }


}
