/*
 * Signals that a plugin group's variable count is above its licensed limit; the message names the
 * group description and gives both the actual and the allowed counts.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.ContextException;

public class UnlicensedVariableSyncException extends ContextException
{
	public UnlicensedVariableSyncException(String pluginGroupDescription, int variablesCount, int allowedVariablesCount)
	{
		super("Exceeded licensed number of variables in '" + pluginGroupDescription + "' plugin group: actual - " + variablesCount + ", allowed - " + allowedVariablesCount);
	}
	
}
