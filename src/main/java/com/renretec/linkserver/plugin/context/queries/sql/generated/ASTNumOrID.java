package com.renretec.linkserver.plugin.context.queries.sql.generated;

/**
 * Parse tree node for a literal, a null or a query parameter.
 */
public class ASTNumOrID extends SimpleNode {
	
	public ASTNumOrID(int id) {
		
		super(id);
	}

	public ASTNumOrID(SqlParser p, int id) {
		
		super(p, id);
	}
}
