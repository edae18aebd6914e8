/*
 * Node type for a select list; its constructors only forward the id and parser.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTSelectList extends SimpleNode {
	
	public ASTSelectList(int id) {
		
		super(id);
	}

	public ASTSelectList(SqlParser p, int id) {
		
		super(p, id);
	}
}
