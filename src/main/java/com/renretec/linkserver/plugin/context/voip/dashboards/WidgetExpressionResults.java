/*
 * An EditExpressionData element whose expression is fixed when it is constructed.
 * constructExpression ignores the username and returns the same expression for every user, unlike
 * the anonymous builders that derive a per-user query path.
 */
package com.renretec.linkserver.plugin.context.voip.dashboards;

import com.renretec.linkserver.plugin.context.ipsla.dashboards.EditExpressionData;

/**
 * Widget element with expression passed through constructor.
 */
public class WidgetExpressionResults extends EditExpressionData {
    
    private final String expression;

    public WidgetExpressionResults(String title, String expression, String iconId) {
        super(title, iconId);
        this.expression = expression;
    }

    @Override
    public String constructExpression(String username) {
        return expression;
    }
}
