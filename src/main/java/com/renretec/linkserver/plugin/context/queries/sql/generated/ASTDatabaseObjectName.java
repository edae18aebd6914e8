/*
 * Used for unqualified columns, qualifiers, dotted table parts and FROM aliases; its token is
 * always that name.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

/**
 * Parse tree node for a plain database object name: a table, alias or column.
 */
public class ASTDatabaseObjectName extends SimpleNode {
	
	public ASTDatabaseObjectName(int id) {
		
		super(id);
	}

	public ASTDatabaseObjectName(SqlParser p, int id) {
		
		super(p, id);
	}
}
