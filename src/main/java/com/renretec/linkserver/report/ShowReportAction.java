/*
 * Runs a report that belongs to a report context and shows the generated output to the user. The
 * action reads the report from its definition and picks the context to run it against. If the
 * report needs parameters, it asks the user for them. It then generates the report bytes and
 * passes them to the UI processor, together with a window title and an optional window location. A
 * ContextException during generation is shown as an error dialog, and any other exception is
 * wrapped in a ContextRuntimeException.
 */
package com.renretec.linkserver.report;

import com.renretec.linkserver.plugin.context.reports.Report;
import com.renretec.linkserver.plugin.context.reports.ReportContext;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.parameterization.Parameterizer;
import com.renretec.linkserver.parameterization.ParameterizerFactory;

public class ShowReportAction extends ServerAction
{
	@Override
	public ActionResult execute(final ServerActionInput parameters)
	{
		try
		{
			final ShowReportActionDefinition def = (ShowReportActionDefinition) getActionDefinition();
			final ReportContext reportContext = def.getReportContext();
			final Report report = reportContext.getReport();

			ServerContext target = this.getDefiningContext();

			// When the action runs on the report context itself, the target becomes the report's
			// default context, or the root context if no default is set. When it runs on any other
			// context, that defining context stays the target.
			if (target.getPath().equals(reportContext.getPath()))
			{
				if (report.getDefaultContext() != null)
				{
					target = Server.getContextManager().get(report.getDefaultContext(), this.getCallerController());
					// If the default context can't be resolved for the caller, the action shows a
					// message and stops instead of running against some other context.
					if (target == null)
					{
						this.getProcessor().showMessage(Cres.get().getString("error"), Cres.get().getString("conNotAvail") + ": " + report.getDefaultContext(),
								4);
						return null;
					}
				} else
				{
					target = Server.getContextManager().getRoot();
				}

			}

			DataTable parameterizerParameters = null;
			String expression = report.getExpression();
			if (report.isParameterized())
			{
				Parameterizer par = ParameterizerFactory.fromXML(report.getParameterizer());
				expression = par.parameterize(Lsres.get().getString("rptReportEnterParameters"), "ls_reports_parameterized",
						this.getProcessor());
				parameterizerParameters = par.getParameters();
				// A null expression from the parameterizer means the prompt gave no result, so
				// nothing is generated or shown.
				if (expression == null)
					return null;
			}

			try
			{
				final DataTable locationData = getParameter(parameters, "location");
				// The optional "location" input places the report window; without it, null is
				// passed and the processor chooses where to put it.
				final WindowLocation location = locationData != null ? new WindowLocation(locationData.rec()) : null;

				final byte[] reportData = reportContext.generate(this.getCallerController(), target, expression, parameterizerParameters);

				// The title is the report context's text, then " - ", then the target's text; the
				// target part is left off when the target is null.
				final String title = reportContext.toString() + (target != null ? " - " + target.toString() : "");
				this.getProcessor().showReport(title, reportData, location);
			} catch (final ContextException ex)
			{
				this.getProcessor().showError(def.getDescription(), 4, ex.getMessage(), ex);
			}

			return null;
		} catch (Exception ex)
		{
			throw new ContextRuntimeException(ex);
		}

	}
}
