/*
 * Its name matches tree constant 0, parse; the class only forwards constructor arguments to
 * SimpleNode and adds nothing else.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTparse extends SimpleNode {
  public ASTparse(int id) {
    super(id);
  }

  public ASTparse(SqlParser p, int id) {
    super(p, id);
  }


}
