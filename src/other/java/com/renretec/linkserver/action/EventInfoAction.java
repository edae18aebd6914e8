/*
 * For each event resolved by EventRelatedAction, calls the "eventInfo" function of the "utilities"
 * context with the event's context path and name, then shows the returned table in a data window.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;

/**
 * Shows info about event.
 */

public class EventInfoAction extends EventRelatedAction
{
    @Override
    protected void processEvent(ServerContext con, EventDefinition ed, ServerActionInput parameters) throws ContextException
    {
        Context utilsContext = LinkServer.getContextManager().get("utilities", getCallerController());
        
        // Arguments are passed in this order: context path, then event name.
        DataTable info = utilsContext.callFunction("eventInfo", getCallerController(), new Object[] {con.getPath(), ed.getName()});
        
        getProcessor().editData(Lsres.get().getString("acEventDefInfo"), info, false, true);
    }
}
