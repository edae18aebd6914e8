/*
 * Registers an executor for the showGuide command that relies entirely on WebExecutor behaviour.
 */
package com.renretec.linkserver.web.executor;

import com.renretec.linkserver.web.WebExecutor;

public class ShowGuideExecutor extends WebExecutor
{
	public ShowGuideExecutor()
	{
		super("showGuide");
	}
}
