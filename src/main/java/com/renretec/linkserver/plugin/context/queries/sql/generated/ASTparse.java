/*
 * SimpleNode subtype named ASTparse; both constructors only forward the id and the optional
 * parser.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTparse extends SimpleNode {
	
	public ASTparse(int id) {
		
		super(id);
	}

	public ASTparse(SqlParser p, int id) {
		
		super(p, id);
	}
}
