/*
 * Toolbar button that jumps the event log model to the start of its history and reloads. It is
 * enabled only while canBackward holds; actionPerformed rechecks that, does nothing otherwise, and
 * calls toStart before runLoadRebuildTask.
 */
package com.renretec.linkserver.web.eventlog;

import com.renretec.aggregate.common.Cres;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.resource.ResourceManager;

class HistoryStartAction extends GenericToolbarAction
{
	private final EventLogModel eventLogModel;
	
	public HistoryStartAction(EventLogModel eventLogModel)
	{
		// The model is required; a null model fails here rather than on the first click.
		if (eventLogModel==null) throw new NullPointerException();
		this.eventLogModel=eventLogModel;
		String title = Cres.get().getString("elFirst");
		setTitle(title);
		setDescription(title);
		setIcon(ResourceManager.getIconPath("el_first"));
	}
	
	@Override
	public void actionPerformed(WebActionEvent e)
	{
		if(!eventLogModel.canBackward())
		{
			return;
		}		
		eventLogModel.toStart();
		eventLogModel.runLoadRebuildTask(false);		
	}

	
	@Override
	public boolean isEnabled() {
		return eventLogModel.canBackward();
	}

	@Override
	public boolean isImmediate()
	{
		return true;
	}
	
	
}
