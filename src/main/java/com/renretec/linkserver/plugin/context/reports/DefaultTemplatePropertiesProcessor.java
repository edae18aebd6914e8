/*
 * Lets the user edit template properties by showing the given table in an edit dialog through the
 * command processor, and returns the edited table, which subclasses can preset first.
 */
package com.renretec.linkserver.plugin.context.reports;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;

public class DefaultTemplatePropertiesProcessor implements TemplatePropertiesProcessor
{
	private final ServerActionCommandProcessor processor;

	public DefaultTemplatePropertiesProcessor(ServerActionCommandProcessor processor)
	{
		this.processor = processor;
	}

	@Override
	public DataTable process(DataTable properties)
	{
		return processor.editData(Lsres.get().getString("rptReportTemplateProperties"), properties);
	}

	public ServerActionCommandProcessor getProcessor()
	{
		return processor;
	}
}
