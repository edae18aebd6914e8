/*
 * Node type for an IS NULL test; both constructors only forward to SimpleNode.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTIsNullClause extends SimpleNode {
	
	public ASTIsNullClause(int id) {
		
		super(id);
	}

	public ASTIsNullClause(SqlParser p, int id) {
		
		super(p, id);
	}
}
