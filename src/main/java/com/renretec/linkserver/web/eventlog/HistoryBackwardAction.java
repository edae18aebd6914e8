/*
 * Toolbar button that moves the event log model one step back in its history and reloads. It is
 * enabled only while canBackward holds, and actionPerformed checks that again before calling
 * backward and then runLoadRebuildTask, so the reload uses the new position.
 */
package com.renretec.linkserver.web.eventlog;

import com.renretec.aggregate.common.Cres;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.resource.ResourceManager;

class HistoryBackwardAction extends GenericToolbarAction
{

	private final EventLogModel eventLogModel;
	
	public HistoryBackwardAction(EventLogModel eventLogModel)
	{
		// The model is required; a null model fails here rather than on the first click.
		if (eventLogModel==null) throw new NullPointerException();
		this.eventLogModel=eventLogModel;
		String title = Cres.get().getString("elPrevious");
		setTitle(title);
		setDescription(title);
		setIcon(ResourceManager.getIconPath("el_previous"));
	}
	
	@Override
	public void actionPerformed(WebActionEvent e)
	{
		if(!eventLogModel.canBackward())
		{
			return;
		}		
		eventLogModel.backward();
		eventLogModel.runLoadRebuildTask(false);
	}
	
	@Override
	public boolean isEnabled() {
		return eventLogModel.canBackward();
	}

	@Override
	public boolean isImmediate() {
		return true;
	}
}
