/*
 * Tree node for a connect clause; both constructors only forward their arguments to SimpleNode.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTConnectClause extends SimpleNode {
	
	public ASTConnectClause(int id) {
		
		super(id);
	}

	public ASTConnectClause(SqlParser p, int id) {
		
		super(p, id);
	}
}
