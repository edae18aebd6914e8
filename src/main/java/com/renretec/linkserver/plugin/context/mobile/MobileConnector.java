/*
 * Implements RemoteConnector as a fixed holder of a context manager and a caller controller, and
 * also exposes user settings through getSettings.
 */
package com.renretec.linkserver.plugin.context.mobile;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.util.UserSettings;

public class MobileConnector implements RemoteConnector
{
	
	private final ContextManager contextManager;
	private final UserSettings settings;
	private final CallerController callerController;
	
	
	
	/**
	 * All three references are stored as given, with no null checks, and cannot be replaced later.
	 */
	public MobileConnector(final UserSettings settings, final ContextManager contextManager,
			final CallerController callerController)
	{
		super();
		this.settings = settings;
		this.contextManager = contextManager;
		this.callerController = callerController;
	}
	
	
	@Override
	public ContextManager getContextManager()
	{
		return contextManager;
	}
	
	
	
	@Override
	public CallerController getCallerController()
	{
		return callerController;
	}

	
	public UserSettings getSettings()
	{
		return settings;
	}
	
	
	
}
