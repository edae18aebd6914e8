/*
 * Builder that returns the same fixed action command for every user name and takes its title from
 * that command, so all elements it builds share one command instance.
 */
package com.renretec.linkserver.dashboard;

import com.renretec.aggregate.common.action.GenericActionCommand;

public class DefaultDashboardElementBuilder extends DashboardElementBuilder {

	private final GenericActionCommand action;

	public DefaultDashboardElementBuilder(GenericActionCommand action) {
		super(action.getTitle());
		this.action = action;
	}
	
	@Override
	protected GenericActionCommand buildActionCommand(String username) {
		return action;
	}	
}
