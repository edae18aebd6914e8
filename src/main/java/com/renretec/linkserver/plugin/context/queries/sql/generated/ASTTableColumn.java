/*
 * Node type for a table column; it has no behaviour of its own.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTTableColumn extends SimpleNode {
	
	public ASTTableColumn(int id) {
		
		super(id);
	}

	public ASTTableColumn(SqlParser p, int id) {
		
		super(p, id);
	}
}
