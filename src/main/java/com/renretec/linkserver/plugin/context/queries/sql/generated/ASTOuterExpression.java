/*
 * Distinct SimpleNode subtype named ASTOuterExpression whose two constructors only forward the id
 * and parser.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTOuterExpression extends SimpleNode {
	
	public ASTOuterExpression(int id) {
		
		super(id);
	}

	public ASTOuterExpression(SqlParser p, int id) {
		
		super(p, id);
	}
}
