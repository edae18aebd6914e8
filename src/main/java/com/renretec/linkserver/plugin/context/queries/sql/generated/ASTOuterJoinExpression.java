/*
 * Node type for an outer join expression; like its siblings, it adds no behaviour to SimpleNode.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTOuterJoinExpression extends SimpleNode {
	
	public ASTOuterJoinExpression(int id) {
		
		super(id);
	}

	public ASTOuterJoinExpression(SqlParser p, int id) {
		
		super(p, id);
	}
}
