/*
 * SimpleNode subtype named ASTSQLExpotentExpression; its two constructors only forward the id and
 * the optional SqlParser upward.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTSQLExpotentExpression extends SimpleNode {
	
	public ASTSQLExpotentExpression(int id) {
		
		super(id);
	}

	public ASTSQLExpotentExpression(SqlParser p, int id) {
		
		super(p, id);
	}
}
