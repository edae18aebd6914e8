/*
 * Toolbar button that moves the event log model one step forward in its history and reloads. It is
 * enabled only while canForward holds, and actionPerformed checks that again before calling
 * forward and then runLoadRebuildTask, so the reload uses the new position.
 */
package com.renretec.linkserver.web.eventlog;

import com.renretec.aggregate.common.Cres;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.resource.ResourceManager;

class HistoryForwardAction extends GenericToolbarAction
{

	private final EventLogModel eventLogModel;
	
	public HistoryForwardAction(EventLogModel eventLogModel)
	{
		// The model is required; a null model fails here rather than on the first click.
		if (eventLogModel==null) throw new NullPointerException();
		this.eventLogModel=eventLogModel;	
		String title = Cres.get().getString("elNext");
		setTitle(title);
		setDescription(title);
		setIcon(ResourceManager.getIconPath("el_next"));
	}
	
	@Override
	public void actionPerformed(WebActionEvent e)
	{
		if(!eventLogModel.canForward())
		{
			return;
		}		
		eventLogModel.forward();
		eventLogModel.runLoadRebuildTask(false);
	}
	
	@Override
	public boolean isEnabled() {
		return eventLogModel.canForward();
	}

	@Override
	public boolean isImmediate()
	{
		return true;
	}
}
