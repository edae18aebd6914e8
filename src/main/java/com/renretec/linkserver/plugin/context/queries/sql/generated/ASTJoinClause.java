/*
 * Node type for a join clause; it adds nothing beyond SimpleNode's two constructors.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTJoinClause extends SimpleNode {
	
	public ASTJoinClause(int id) {
		
		super(id);
	}

	public ASTJoinClause(SqlParser p, int id) {
		
		super(p, id);
	}
}
