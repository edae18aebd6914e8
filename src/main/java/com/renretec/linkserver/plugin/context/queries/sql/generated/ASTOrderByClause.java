/*
 * Node type for an ORDER BY clause; its constructors only pass their arguments upward.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTOrderByClause extends SimpleNode {
	
	public ASTOrderByClause(int id) {
		
		super(id);
	}

	public ASTOrderByClause(SqlParser p, int id) {
		
		super(p, id);
	}
}
