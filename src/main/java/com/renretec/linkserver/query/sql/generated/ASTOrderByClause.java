/*
 * Distinct node type with all behaviour inherited from SimpleNode; the constructors pass their
 * arguments through unchanged. Its name is tree constant 22.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTOrderByClause extends SimpleNode {
  public ASTOrderByClause(int id) {
    super(id);
  }

  public ASTOrderByClause(SqlParser p, int id) {
    super(p, id);
  }

}
