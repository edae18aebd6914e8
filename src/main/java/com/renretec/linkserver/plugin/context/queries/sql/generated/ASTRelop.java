/*
 * Adds no behaviour; both constructors hand the id, with or without a SqlParser, to SimpleNode.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTRelop extends SimpleNode {
	
	public ASTRelop(int id) {
		
		super(id);
	}

	public ASTRelop(SqlParser p, int id) {
		
		super(p, id);
	}
}
