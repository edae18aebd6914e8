/*
 * Node type for a FOR UPDATE clause; it adds no fields or methods to SimpleNode.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTForUpdateClause extends SimpleNode {
	
	public ASTForUpdateClause(int id) {
		
		super(id);
	}

	public ASTForUpdateClause(SqlParser p, int id) {
		
		super(p, id);
	}
}
