/*
 * Node type for a LIKE clause; both constructors only pass their arguments to SimpleNode.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTSQLLikeClause extends SimpleNode {
	
	public ASTSQLLikeClause(int id) {
		
		super(id);
	}

	public ASTSQLLikeClause(SqlParser p, int id) {
		
		super(p, id);
	}
}
