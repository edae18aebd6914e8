/*
 * Creates a new report through a chain of dialogs. It picks a default context: the drag-and-drop
 * source if there is one, otherwise the root. It pre-fills the report properties and repeats the
 * properties dialog until source data can be fetched with the entered expression. That data is
 * passed to ReportHelper.buildTemplate, whose properties step runs through
 * DefaultTemplatePropertiesProcessor. ReportManager then registers the report under the parent of
 * the defining reports context. Cancelling any dialog returns null, and no report is created.
 */
package com.renretec.linkserver.plugin.context.reports;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CreateActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.parameterization.Parameterizer;
import com.renretec.linkserver.parameterization.ParameterizerFactory;

public class CreateReportAction extends ServerAction
{

	@Override
	public ActionResult execute(ServerActionInput params) throws ContextException
	{
		// The defining context is used as a ReportsContext: its object name titles the dialog, and
		// its parent's name decides where the report is created.
		ReportsContext reportsContext = (ReportsContext) getDefiningContext();
		try
		{
			Context defaultContext = getProcessor().getDnDSourceContext(params, getCallerController());

			Report report = new Report();
			// With no drag-and-drop source, the report is absolute and anchored at the root;
			// otherwise it is relative to the dropped context.
			if (defaultContext == null)
			{
				defaultContext = Server.getContextManager().getRoot();	
				report.setType(Report.TYPE_ABSOLUTE);
			}
			else
			{
				report.setType(Report.TYPE_RELATIVE);
			}
			report.setDefaultContext(defaultContext.getPath());
			// Compares a context's type with the default context's type, e.g. a type of device
			// gives {.:#type} == 'device'.
			report.setValidityExpression("{.:#type} == '" + defaultContext.getType() + "'");
			DataTable data = report.toDataTable();
			DataTable source = null;
			
			
			// The loop reopens the dialog with the table the user last submitted, so earlier edits
			// survive a failed data fetch.
			boolean error;
			do
			{
				error = false;
				
				EditData ed = new EditData(reportsContext.getObjectName() + " - " + Cres.get().getString("properties"), data, false);
				ed.setIconId("st_report");
				ed.setHelpId("ls_reports_properties");
				ed.setDefaultContext(defaultContext != null ? defaultContext.getPath() : null);
				
				data = getProcessor().send(ed).getParameters();
				// A null parameter table means the user cancelled the properties dialog.
				if (data == null)
				{
					return null;
				}
				// Rebuilds the bean from the edited table, so the user's type, default context and
				// expression replace the pre-filled values.
				report = DataTableConversion.beanFromTable(data, Report.class, Report.FORMAT, true);

				defaultContext = Server.getContextManager().get(report.getDefaultContext(), getCallerController());

				String expression = report.getExpression();

				DataTable parameters = null;

				// For a parameterized report, the parameterizer produces the expression and its
				// parameters; the stored expression is not used.
				if (report.isParameterized())
				{
					Parameterizer par = ParameterizerFactory.fromXML(report.getParameterizer());
					expression = par.parameterize(Lsres.get().getString("rptReportEnterParameters"), "ls_reports_parameterized", getProcessor());
					if (expression == null)
					{
						// Cancelling parameter entry stops creation without a report.
						return null;
					}
					parameters = par.getParameters();
				}
				
				try
				{
					source = ReportHelper.fetchSourceData(getCallerController(), new Expression(expression), defaultContext, parameters);
				}
				catch (Exception ex)
				{
					getProcessor().showError(Cres.get().getString("error"), 4, Lsres.get().getString("rptErrObtainingReportData") + ex.getMessage(), ex);
					// Setting error reopens the properties dialog instead of building a template
					// from missing data.
					error = true;
				}
			}
			while (error);

			// An empty description falls back to the report name for the template.
			String desc = report.getDescription().length() > 0 ? report.getDescription() : report.getName(); 
			String template = ReportHelper.buildTemplate(source, report.getName(), desc, new DefaultTemplatePropertiesProcessor(getProcessor()));
			// A null template means the template properties step was cancelled, so nothing is
			// created.
			if (template == null)
			{
				return null;
			}
			report.setTemplate(template);

			ReportContext reportContext = ReportManager.get().create(reportsContext.getParent().getName(), report);
			
			// The redirect to the template editor is optional; the created context is returned
			// either way.
			if(getProcessor().confirm(Lsres.get().getString("rptWantToEditReportTemplate")))
				redirect(reportContext,reportContext.getActionDefinition("editTemplate"),params);
			
			return new CreateActionResult(reportContext);
		}
		catch (Exception ex)
		{
			throw new ContextException(ex);
		}
	}

}
