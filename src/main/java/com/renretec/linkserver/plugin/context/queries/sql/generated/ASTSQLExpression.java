/*
 * Node type for a general expression; it carries nothing beyond what SimpleNode provides.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTSQLExpression extends SimpleNode {
	
	public ASTSQLExpression(int id) {
		
		super(id);
	}

	public ASTSQLExpression(SqlParser p, int id) {
		
		super(p, id);
	}
}
