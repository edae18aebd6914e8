/*
 * Node type for a whole SELECT statement; like every node here, it only forwards its constructor
 * arguments to SimpleNode.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTSelectStatement extends SimpleNode {
	
	public ASTSelectStatement(int id) {
		
		super(id);
	}

	public ASTSelectStatement(SqlParser p, int id) {
		
		super(p, id);
	}
}
