/*
 * Shows a named query's data as a dashboard table: for the query cpuTop10 the expression is '{'
 * plus the user's query context name plus ':data}', which the parent class wraps in EditData.
 */
package com.renretec.linkserver.plugin.context.netmanagement.dashboard;

import com.renretec.aggregate.common.context.ContextUtils;

public class QueryResults extends EditExpressionData {

  private String queryName;

  public QueryResults(String title, String queryName, String iconId) {
    super(title, iconId);

    this.queryName = queryName;
  }

  @Override
  public String constructExpression(String username) {
    return new StringBuilder("{").append(ContextUtils.queryContextName(username, queryName)).append(":").append("data").append("}").toString();
  }
}
