/*
 * A distinct node type for array initializers that adds no behaviour beyond SimpleNode.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTArrayInitializer extends SimpleNode {
	
	public ASTArrayInitializer(int id) {
		
		super(id);
	}

	public ASTArrayInitializer(SqlParser p, int id) {
		
		super(p, id);
	}
}
