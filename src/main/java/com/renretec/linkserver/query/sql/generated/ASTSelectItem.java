/*
 * Bare node type over SimpleNode with forwarding constructors only; its name appears at tree
 * constant 12.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTSelectItem extends SimpleNode {
  public ASTSelectItem(int id) {
    super(id);
  }

  public ASTSelectItem(SqlParser p, int id) {
    super(p, id);
  }


}
