/*
 * Created by SqlParser.columnAlias; its token is the alias name, recorded before that name is
 * consumed.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

/**
 * Parse tree node for the alias given to a select item.
 */
public class ASTColumnAlias extends SimpleNode {
	
	public ASTColumnAlias(int id) {
		
		super(id);
	}

	public ASTColumnAlias(SqlParser p, int id) {
		
		super(p, id);
	}
}
