/*
 * Node type for a function call; both constructors simply forward their arguments to SimpleNode.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTFunctionCall extends SimpleNode {
	
	public ASTFunctionCall(int id) {
		
		super(id);
	}

	public ASTFunctionCall(SqlParser p, int id) {
		
		super(p, id);
	}
}
