/*
 * Node type for a subquery; both constructors delegate straight to SimpleNode.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTSubQuery extends SimpleNode {
	
	public ASTSubQuery(int id) {
		
		super(id);
	}

	public ASTSubQuery(SqlParser p, int id) {
		
		super(p, id);
	}
}
