/*
 * Edit-expression data tied to a named query, whose expression points at that query's data for a
 * given user.
 */
package com.renretec.linkserver.plugin.context.ipsla.queries;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.plugin.context.ipsla.dashboards.EditExpressionData;

public class QueryResults extends EditExpressionData {
	private String queryName;
	
	public QueryResults(String title, String queryName, String iconId) {
		super(title, iconId);
		this.queryName = queryName;
	}

	/**
	 * Wraps the user's query context path in braces with a data suffix, giving {path:data}.
	 */
	@Override
	public String constructExpression(String username) {
		return "{" + ContextUtils.queryContextPath(username, queryName) + ":" + "data" + "}";
	}
}
