/*
 * Runs a report's source expression and opens the fetched data in a preview through the action's
 * processor. If the report is parameterized, a parameterizer is built from the report's stored
 * XML, prompts for values, and its returned expression replaces the report's own. Otherwise the
 * expression is used unchanged and no parameter table is passed. Data is fetched with ReportHelper
 * against the report context's default context.
 */
package com.renretec.linkserver.plugin.context.reports;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.parameterization.Parameterizer;
import com.renretec.linkserver.parameterization.ParameterizerFactory;

public class ViewDataAction extends ServerAction
{
  @Override
  public ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    try
    {
      ReportContext ctx = (ReportContext)getDefiningContext();
      Report report = ctx.getReport();
      String expression = report.getExpression();
      DataTable parameterizerParameters = null;
  
      if (report.isParameterized())
      {
        Parameterizer par = ParameterizerFactory.fromXML(report.getParameterizer());
          
        expression = par.parameterize(Lsres.get().getString("rptReportEnterParameters"), "ls_reports_parameterized", getProcessor());
        
        // A null expression from the prompt ends the action with a null result before anything is
        // fetched.
        if (expression == null)
          return null;
        
        // Read only after a non-null expression, then handed to the fetch with that expression.
        parameterizerParameters = par.getParameters();
      }
      
      DataTable data = null;
      
      try
      {
        data = ReportHelper.fetchSourceData(getCallerController(), new Expression(expression), ctx.getDefaultContext(), parameterizerParameters);
      }
      catch (Exception ex)
      {
        throw new ContextException(ex);
      }
      
      getProcessor().editData(Lsres.get().getString("rptPreviewSourceData"), data, true, true, "st_report", "ls_conref_report_a_preview_source_data", null, null, null);
      
      return null;
    }
    catch (Exception ex)
    {
      // Every failure leaves as a ContextException, including one already wrapped by the fetch
      // step.
      throw new ContextException(ex);
    }
  }
}
