/*
 * Toolbar button that jumps the event log model to the end of its history and reloads. It is
 * enabled only while canForward holds; actionPerformed rechecks that, does nothing otherwise, and
 * calls toEnd before runLoadRebuildTask.
 */
package com.renretec.linkserver.web.eventlog;

import com.renretec.aggregate.common.Cres;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.resource.ResourceManager;

class HistoryEndAction extends GenericToolbarAction
{

	private final EventLogModel eventLogModel;
	
	public HistoryEndAction(EventLogModel eventLogModel)
	{
		// The model is required; a null model fails here rather than on the first click.
		if (eventLogModel==null) throw new NullPointerException();
		this.eventLogModel=eventLogModel;
		String title = Cres.get().getString("elLast");
		setTitle(title);
		setDescription(title);
		setIcon(ResourceManager.getIconPath("el_last"));		
	}
	
	@Override
	public void actionPerformed(WebActionEvent e)
	{
		if(!eventLogModel.canForward())
		{
			return;
		}		
		eventLogModel.toEnd();
		eventLogModel.runLoadRebuildTask(false);
	}

	@Override
	public boolean isImmediate()
	{
		return true;
	}
	
	@Override
	public boolean isEnabled() {
		return eventLogModel.canForward();
	}
}
