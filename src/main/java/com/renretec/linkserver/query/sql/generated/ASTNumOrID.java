/*
 * Forwards its id, and the parser when one is given, to SimpleNode and defines nothing else;
 * matches tree constant 8.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTNumOrID extends SimpleNode {
  public ASTNumOrID(int id) {
    super(id);
  }

  public ASTNumOrID(SqlParser p, int id) {
    super(p, id);
  }

}
