/*
 * Adds no fields or overrides to SimpleNode; the two constructors forward to super as given. Tree
 * constant 5 shares its name.
 */
package com.renretec.linkserver.query.sql.generated;

import com.renretec.linkserver.plugin.context.queries.sql.generated.SqlParser;
import com.renretec.linkserver.plugin.context.queries.sql.generated.SimpleNode;

public class ASTTableReference extends SimpleNode {
  public ASTTableReference(int id) {
    super(id);
  }

  public ASTTableReference(SqlParser p, int id) {
    super(p, id);
  }


 
}
