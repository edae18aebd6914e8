/*
 * Node type for an INTO clause; its constructors only pass the id and parser upward.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTIntoClause extends SimpleNode {
	
	public ASTIntoClause(int id) {
		
		super(id);
	}

	public ASTIntoClause(SqlParser p, int id) {
		
		super(p, id);
	}
}
