/*
 * Toolbar action that exports every event in the model's list through the shared import/export
 * helper. The title, description and icon are set once in the constructor; on click, the export
 * data is built and handed to the helper inside a ViewLockedRunnable that
 * Utilities.executeOperation runs for the session.
 */
package com.renretec.linkserver.web.eventlog;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventLogHelper;
import com.renretec.web.ViewLockedRunnable;
import com.renretec.web.action.Utilities;
import com.renretec.web.action.WebImportExportHelper;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.resource.ResourceManager;

class ExportEventsAction extends GenericToolbarAction
{
	private final EventLogModel eventLogModel;
	private final WebImportExportHelper importExportHelper;

	public ExportEventsAction(EventLogModel eventLogModel, WebImportExportHelper importExportHelper)
	{
		this.eventLogModel = eventLogModel;
		this.importExportHelper = importExportHelper;
		
		String title = Cres.get().getString("elExportEvents");
		setTitle(title);
		setDescription(title);
		setIcon(ResourceManager.getIconPath("el_export"));
	}

	@Override
    public void actionPerformed(final WebActionEvent e)
	{		
		ViewLockedRunnable operation = new ViewLockedRunnable(e.getSessionContext())
			{
				@Override
                public void execute() 
				{			
					// The whole event list is exported, not only selected rows, with the model
					// passed alongside it.
					DataTable exportData = EventLogHelper.getExportData(eventLogModel.getEventList(), eventLogModel);		
					importExportHelper.exportDataTable(e.getSessionContext(), exportData);
				}
			};
		
		Utilities.executeOperation(e.getSessionContext(), operation);		
	}

	@Override
    public boolean isImmediate()
	{
		return true;
	}
}
