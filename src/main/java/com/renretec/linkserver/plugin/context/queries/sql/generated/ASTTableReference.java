/*
 * Node type for a table reference; its constructors only forward to SimpleNode.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTTableReference extends SimpleNode {
	
	public ASTTableReference(int id) {
		
		super(id);
	}

	public ASTTableReference(SqlParser p, int id) {
		
		super(p, id);
	}
}
