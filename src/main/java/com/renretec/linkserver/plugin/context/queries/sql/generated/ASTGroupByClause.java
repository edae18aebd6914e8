/*
 * Node type for a GROUP BY clause; it adds no behaviour of its own.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTGroupByClause extends SimpleNode {
	
	public ASTGroupByClause(int id) {
		
		super(id);
	}

	public ASTGroupByClause(SqlParser p, int id) {
		
		super(p, id);
	}
}
