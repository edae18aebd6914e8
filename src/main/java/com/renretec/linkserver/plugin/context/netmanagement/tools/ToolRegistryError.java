/*
 * Checked error for tool registry failures; it carries only a message, which is passed to
 * AggreGateException.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.aggregate.common.AggreGateException;

public class ToolRegistryError extends AggreGateException
{

    public ToolRegistryError(String aMessage)
    {
        super(aMessage);
    }
}
