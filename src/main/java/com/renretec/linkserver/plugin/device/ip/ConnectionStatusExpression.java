/*
 * Holds one row of the connection status table: a comment, an expression that decides whether the
 * row applies, and an expression that gives the online status. FORMAT defines the three string
 * columns, and its field names match the bean properties, so table rows can be turned into
 * instances through the setters. isEnabled and isOnline each parse their stored text and evaluate
 * it with the Evaluator passed in by the caller.
 */
package com.renretec.linkserver.plugin.device.ip;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;

public class ConnectionStatusExpression {
    
    protected static final String VF_COMMENT = "comment";
    protected static final String VF_ENABLED_EXPRESSION = "enabledExpression";
    protected static final String VF_STATUS_EXPRESSION = "statusExpression";
    
    public static final TableFormat FORMAT = new TableFormat() {
        {
            addField(FieldFormat.create(VF_COMMENT, 'S', Lres.get().getString("statusExpressionComment")));
            // The enabled column defaults to "true", so a new row applies unless it is edited.
            addField(FieldFormat.create(VF_ENABLED_EXPRESSION, 'S', Lres.get().getString("enabledExpressionExpression"), "true").setEditor("expression"));
            addField(FieldFormat.create(VF_STATUS_EXPRESSION, 'S', Lres.get().getString("statusExpressionExpression")).setEditor("expression"));
        }
    };
    
    private String comment;
    
    private String enabledExpression;
    
    private String statusExpression;
    
    public boolean isEnabled(Evaluator evaluator) throws ConnectionStatusEvaluationException {
        try {
            Boolean result = evaluator.evaluateToBooleanOrNull(new Expression(enabledExpression));
            // A null result counts as enabled, so an expression that yields no boolean does not
            // switch the row off.
            return result == null ? true : result;
        } catch (Exception ex) {
            // Any failure, including building the Expression, is wrapped with the comment in the
            // message to identify the row.
            throw new ConnectionStatusEvaluationException("Unable to evaluate enabled expression " + comment, ex);
        }
    }
    
    public Boolean isOnline(Evaluator evaluator) throws ConnectionStatusEvaluationException {
        try {
            // Null is passed through unchanged so the evaluator can mark the overall status as
            // undefined.
            return evaluator.evaluateToBooleanOrNull(new Expression(statusExpression));
        } catch (Exception ex) {
            throw new ConnectionStatusEvaluationException("Unable to evaluate connection status expression " + comment, ex);
        }
    }
    
    public String getComment() {
        return comment;
    }
    
    public void setComment(String commentString) {
        this.comment = commentString;
    }
    
    public String getStatusExpression() {
        return statusExpression;
    }
    
    public void setStatusExpression(String expressionString) {
        this.statusExpression = expressionString;
    }
    
    public String getEnabledExpression() {
        return enabledExpression;
    }
    
    public void setEnabledExpression(String enabledExpressionString) {
        this.enabledExpression = enabledExpressionString;
    }
}
