/*
 * Node type for one FROM item; it carries nothing beyond what SimpleNode provides.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTFromItem extends SimpleNode {
	
	public ASTFromItem(int id) {
		
		super(id);
	}

	public ASTFromItem(SqlParser p, int id) {
		
		super(p, id);
	}
}
