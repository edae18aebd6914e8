/*
 * Node type for one select item; it adds no fields or methods of its own.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTSelectItem extends SimpleNode {
	
	public ASTSelectItem(int id) {
		
		super(id);
	}

	public ASTSelectItem(SqlParser p, int id) {
		
		super(p, id);
	}
}
