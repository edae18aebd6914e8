/*
 * Node type for an argument list; its constructors only forward the id and the optional parser.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

public class ASTSQLArguments extends SimpleNode {
	
	public ASTSQLArguments(int id) {
		
		super(id);
	}

	public ASTSQLArguments(SqlParser p, int id) {
		
		super(p, id);
	}
}
