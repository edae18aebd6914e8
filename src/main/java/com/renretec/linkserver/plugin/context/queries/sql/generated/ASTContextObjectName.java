/*
 * Created by SqlParser.tableColumn for the last dotted part, with its token then set to the part
 * that nextObjectName read.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

/**
 * Parse tree node for a column name after a table qualifier, which may hold '$' member separators and start with a digit.
 */
public class ASTContextObjectName extends SimpleNode {
	
	public ASTContextObjectName(int id) {
		
		super(id);
	}

	public ASTContextObjectName(SqlParser p, int id) {
		
		super(p, id);
	}
}
