/*
 * Node type for a WHERE clause; it adds no fields or methods to SimpleNode.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTWhereClause extends SimpleNode {
	
	public ASTWhereClause(int id) {
		
		super(id);
	}

	public ASTWhereClause(SqlParser p, int id) {
		
		super(p, id);
	}
}
