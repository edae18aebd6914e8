/*
 * Carries no logic beyond SimpleNode; the int-only and parser-plus-int constructors both delegate
 * to the superclass. Matches tree constant 35.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTFunctionCall extends SimpleNode {
  public ASTFunctionCall(int id) {
    super(id);
  }

  public ASTFunctionCall(SqlParser p, int id) {
    super(p, id);
  }


}
