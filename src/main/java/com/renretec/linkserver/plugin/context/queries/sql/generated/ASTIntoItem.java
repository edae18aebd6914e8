/*
 * Node type for one INTO item; it has no fields or methods beyond SimpleNode.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTIntoItem extends SimpleNode {
	
	public ASTIntoItem(int id) {
		
		super(id);
	}

	public ASTIntoItem(SqlParser p, int id) {
		
		super(p, id);
	}
}
