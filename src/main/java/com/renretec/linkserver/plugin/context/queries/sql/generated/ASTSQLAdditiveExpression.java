/*
 * Node type for an additive expression; it adds no fields or methods and only forwards its
 * constructor arguments.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTSQLAdditiveExpression extends SimpleNode {
	
	public ASTSQLAdditiveExpression(int id) {
		
		super(id);
	}

	public ASTSQLAdditiveExpression(SqlParser p, int id) {
		
		super(p, id);
	}
}
