/*
 * Differs from SimpleNode only by its class, since the constructors forward straight to super. Its
 * name is tree constant 21.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTSetClause extends SimpleNode {
  public ASTSetClause(int id) {
    super(id);
  }

  public ASTSetClause(SqlParser p, int id) {
    super(p, id);
  }

}
