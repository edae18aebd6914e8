/*
 * Node type for a FROM clause; its constructors only pass the id, and the parser when given,
 * upward.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTFromClause extends SimpleNode {
	
	public ASTFromClause(int id) {
		
		super(id);
	}

	public ASTFromClause(SqlParser p, int id) {
		
		super(p, id);
	}
}
