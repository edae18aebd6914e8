/*
 * Turns a click on an object into an action call. With a context, it picks the named action, or
 * the context's default action when the name is empty, as resolved for the connector's caller
 * controller, and invokes it by name through the connector. A null context or an unresolved action
 * does nothing.
 */
package com.renretec.aggregate.common.widget.runtime.util;

import com.renretec.aggregate.client.operation.InvokeActionOperation;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.util.StringUtils;

public class ObjectClickHelper
{
    public static void processClick(Context context, RemoteConnector connector, String action)
    {
        if (context != null)
        {
            CallerController cc = connector.getCallerController();
            ActionDefinition ad = StringUtils.isEmpty(action) ? ContextUtils.getDefaultActionDefinition(context, cc): context.getActionDefinition(action, cc);
            if (ad != null)
            {
                InvokeActionOperation.invoke(ad.getName(), context, connector, null);
            }
        }
    }
}
