/*
 * Shows a report's source data in an editable preview without rendering the report. The defining
 * context is cast to ReportContext, so the action only works when attached to one. The report
 * expression may first be filled in by the user through a parameterizer. ReportHelper then
 * evaluates it against the report's default context, and the resulting table opens in the data
 * editor. Any failure is rethrown as a ContextException.
 */
package com.renretec.linkserver.report;

import com.renretec.linkserver.plugin.context.reports.Report;
import com.renretec.linkserver.plugin.context.reports.ReportContext;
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
	public ActionResult execute(final ServerActionInput parameters) throws ContextException
	{
		try
		{

			ReportContext ctx = (ReportContext) this.getDefiningContext();

			Report report = ctx.getReport();

			String expression = report.getExpression();
			if (report.isParameterized())
			{
				Parameterizer par = ParameterizerFactory.fromXML(report.getParameterizer());
				expression = par.parameterize(Lsres.get().getString("rptReportEnterParameters"), "ls_reports_parameterized", this.getProcessor());

				// Null means the parameter prompt returned nothing, so no data is fetched and no
				// editor is opened.
				if (expression == null)
					return null;
			}
			DataTable data = null;
			try
			{
				// The fetch always uses the context's default context as its target, whichever
				// context invoked the action.
				data = ReportHelper.fetchSourceData(this.getCallerController(), new Expression(expression), ctx.getDefaultContext());
			} catch (final Exception ex)
			{
				throw new ContextException(ex);
			}

			this.getProcessor().editData(Lsres.get().getString("rptPreviewSourceData"), data, true, true, "st_report", "ls_conref_report_a_preview_source_data", null, null);

			return null;
		} catch (Exception ex)
		{
			throw new ContextException(ex);
		}
	}
}
