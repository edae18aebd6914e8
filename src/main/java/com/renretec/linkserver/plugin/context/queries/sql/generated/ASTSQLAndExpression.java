/*
 * Node type for an AND expression; both constructors delegate directly to SimpleNode with no
 * further work.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTSQLAndExpression extends SimpleNode {
	
	public ASTSQLAndExpression(int id) {
		
		super(id);
	}

	public ASTSQLAndExpression(SqlParser p, int id) {
		
		super(p, id);
	}
}
