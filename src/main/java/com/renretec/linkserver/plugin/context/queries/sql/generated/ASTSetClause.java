/*
 * Node type for a SET clause; it adds nothing beyond SimpleNode's constructors.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTSetClause extends SimpleNode {
	
	public ASTSetClause(int id) {
		
		super(id);
	}

	public ASTSetClause(SqlParser p, int id) {
		
		super(p, id);
	}
}
