/*
 * Opens the template editor for the report defined on this context. It resolves the source
 * expression, through the parameterizer when the report is parameterized, and fetches sample data
 * once. It then hands the template and data to the processor's report editor. A "saved" result
 * stores the new template and writes the whole bean to the childInfo variable; any other result or
 * a cancel returns null. The editor reopens only when storing fails.
 */
package com.renretec.linkserver.plugin.context.reports;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.parameterization.Parameterizer;
import com.renretec.linkserver.parameterization.ParameterizerFactory;

import java.io.ByteArrayInputStream;

import net.sf.jasperreports.engine.JasperCompileManager;

public class EditReportTemplateAction extends ServerAction
{

	@Override
	public ActionResult execute(ServerActionInput parameters) throws ContextException
	{
		try
		{
			ReportContext reportContext = (ReportContext) getDefiningContext();
			Report report = reportContext.getReport();

			String expression = report.getExpression();
			DataTable parameterizerParameters = null;

			if (report.isParameterized())
			{
				Parameterizer par = ParameterizerFactory.fromXML(report.getParameterizer());
				expression = par.parameterize(Lsres.get().getString("rptReportEnterParameters"), "ls_reports_parameterized", getProcessor());
				// Cancelling parameter entry ends the action without opening the editor.
				if (expression == null)
				{
					return null;
				}
				parameterizerParameters = par.getParameters();
			}

			DataTable data = null;
			try
			{
				// Data is fetched before the loop, so every editor round shows the same data.
				data = ReportHelper.fetchSourceData(getCallerController(), new Expression(expression), reportContext.getDefaultContext(), parameterizerParameters);
			}
			catch (Exception ex)
			{
				throw new ContextException(ex);
			}

			boolean errors;
			do
			{
				errors = false;
				DataTable response = getProcessor().editReport(reportContext.getDescription(), report.getTemplate(), data);

				if (response == null)
				{
					return null;
				}

				String result = null;
				// An empty response table leaves result null, which ends the action like a cancel.
				if (response.rec() != null)
				{
					result = response.rec().getString("result");
				}

				if (result != null && result.equals("saved"))
				{
					report.setTemplate(response.rec().getString("template"));
				}
				else
				{
					return null;
				}

				try
				{
					// The report is persisted by writing it to childInfo; a failure sets errors so
					// the editor reopens with the just-edited template.
					reportContext.setVariable("childInfo", getCallerController(), DataTableConversion.beanToTable(report, Report.FORMAT, true));
				}
				catch (Exception ex)
				{
					errors = true;
					getProcessor().showError(Cres.get().getString("error"), 4, ex.getMessage(), ex);
				}

				if (report.getTemplate() != null && report.getTemplate().length() > 0)
				{
					try
					{
						// The template is compiled only to check it; the compiled result is
						// discarded, and a compile error is shown but does not reopen the editor
						// or undo the save.
						JasperCompileManager.compileReport(new ByteArrayInputStream(report.getTemplate().getBytes()));
					}
					catch (Exception ex)
					{
						getProcessor().showError(Cres.get().getString("error"), 4, Lsres.get().getString("rptErrCompilingReportTemplate") + ex.getMessage(), ex);
					}
				}
			}
			while (errors);
			return null;
		}
		catch (Exception ex)
		{
			throw new ContextException(ex);
		}
	}
}
