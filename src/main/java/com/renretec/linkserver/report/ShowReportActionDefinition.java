package com.renretec.linkserver.report;

import com.renretec.linkserver.plugin.context.reports.ReportContext;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;

/**
 * Action definition for showing a report.
 */
class ShowReportActionDefinition extends ServerActionDefinition
{

	private final ReportContext reportContext;

	/**
	 * Binds this definition to ShowReportAction and registers a "location" command, which the
	 * action reads under the same name. Its default value is a fresh WindowLocation table.
	 */
	public ShowReportActionDefinition(final String name, final String description, final ReportContext reportContext)
	{
		super(name, description, ShowReportAction.class);

		this.reportContext = reportContext;

		this.registerCommand(new GenericActionCommand("location", Lsres.get().getString("acWindowLocation"), new WindowLocation().toDataTable()));
	}

	/**
	 * Returns the context of the report which this action definition is attached to.
	 * 
	 * @return the report context
	 */
	public ReportContext getReportContext()
	{
		return this.reportContext;
	}
}
