/*
 * Creates a report from one variable of a server context and opens it. processVariable names the
 * report after the variable and stores an expression referencing the variable, so every run
 * re-reads its current value. It reads the variable once now, to shape a template through the
 * default properties dialog. It then creates the report for the caller and redirects to its show
 * action.
 */
package com.renretec.linkserver.report;

import com.renretec.linkserver.plugin.context.reports.ReportContext;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.VariableRelatedAction;

import net.sf.jasperreports.engine.JRException;

public class ReportForVariableAction extends VariableRelatedAction
{
  
  @Override
  protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException
  {
    // The variable name is cut to 48 characters before generateChildName is applied, and the
    // description is cut to 100 characters.
    String name =
        ReportManager.getReportsContext(getCallerController().getUsername()).generateChildName(StringUtils.makeName(vd.getName(), 48));
    String description = StringUtils.makeName(vd.toString() + " " + Cres.get().getString("report"), 100);
    
    Report report = new Report(name, description);
    report.setExpression(new Expression(new Reference(con.getPath(), vd.getName(), 1, null)).toString());
    DataTable source;
    
    try
    {
      // The current value serves only as sample data for the template columns. A failure is
      // reported to the user and ends the action.
      source = con.getVariable(vd.getName(), getCallerController());
    }
    catch (Exception ex)
    {
      getProcessor().showError(Cres.get().getString("error"), 4,
          Lsres.get().getString("rptErrObtainingReportData") + ex.getMessage(), ex);
      return;
    }
    
    try
    {
      String template = ReportHelper.buildTemplate(source, name, description, new DefaultTemplatePropertiesProcessor(this.getProcessor()));
      
      // A null template means the user cancelled the properties dialog, so nothing is created.
      if (template == null)
        return;
      
      report.setTemplate(template);
    }
    catch (JRException ex)
    {
      // JRException from template building is wrapped so that it travels as a ContextException.
      throw new ContextException(ex);
    }
    
    ReportContext reportContext = ReportManager.create(getCallerController().getUsername(), report);
    ActionDefinition ad = reportContext.getActionDefinition("show");
    redirect(reportContext, ad, parameters);
  }
  
}
