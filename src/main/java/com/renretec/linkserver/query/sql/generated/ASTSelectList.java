/*
 * Inherits all behaviour from SimpleNode and defines just constructors that call super; its name
 * matches tree constant 11.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTSelectList extends SimpleNode {
  public ASTSelectList(int id) {
    super(id);
  }

  public ASTSelectList(SqlParser p, int id) {
    super(p, id);
  }


}
