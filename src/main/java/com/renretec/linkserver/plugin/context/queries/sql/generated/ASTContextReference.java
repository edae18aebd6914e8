/*
 * Created by SqlParser.fromItem; its token is the re-read reference, whose image spans the full
 * reference text.
 */
package com.renretec.linkserver.plugin.context.queries.sql.generated;

/**
 * Parse tree node for a context reference in a FROM item: a context mask and its members, as one token.
 */
public class ASTContextReference extends SimpleNode {
	
	public ASTContextReference(int id) {
		
		super(id);
	}

	public ASTContextReference(SqlParser p, int id) {
		
		super(p, id);
	}
}
