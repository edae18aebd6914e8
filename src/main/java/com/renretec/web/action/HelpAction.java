/*
 * Toolbar action that opens the help page for a fixed help id. The path is resolved from the id on
 * every click. It is opened through the session context given at construction, not the one carried
 * by the event.
 */
package com.renretec.web.action;

import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.web.SessionContext;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.resource.ResourceManager;

public class HelpAction extends GenericToolbarAction
{

	private String helpId;
	private final SessionContext sessionContext;

	public HelpAction(SessionContext sessionContext, String helpId)
	{
		this.sessionContext = sessionContext;
		this.helpId = helpId;
		String descr = Cres.get().getString("help");
		setDescription(descr);
		setTitle(descr);
		setIcon(ResourceManager.getIconPath("dte_help"));
	}

	@Override
	public void actionPerformed(WebActionEvent e)
	{
		String url = ClientUtils.getHelpFilePath(helpId);
		Utilities.browse(sessionContext, url, true);
	}

}
