/*
 * Static helpers that find, create and extend trackers inside a user's trackers container, always
 * acting with the server caller controller. create calls the container's "create" function with
 * the tracker bean converted to a table, then fetches the new child by the tracker's name.
 * addStatus appends a status record to a tracker's statuses variable.
 */
package com.renretec.linkserver.tracker;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.LinkServer;

public class TrackerManager {
    
    public static boolean exists(String user, String tracker) {
        if (LinkServer.getContextManager().get(ContextUtils.trackerContextName(user, tracker), LinkServer.getCallerController()) != null) {
            return true;
        } else {
            return false;
        }
    }
    
    public static TrackerContext create(String username, Tracker tracker) throws ContextException {
        TrackersContext trackersContext = getTrackersContext(username);
        if (trackersContext == null) {
            // Fails with the missing container's name instead of calling into a null context.
            throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.trackersContextName(username));
        }
        
        trackersContext.callFunction("create", LinkServer.getCallerController(),
                DataTableConversion.beanToTable(tracker, Tracker.FORMAT, true));
        // The child is looked up by the same name that was passed in the bean.
        return (TrackerContext) trackersContext.getChild(tracker.getName(), LinkServer.getCallerController());
    }
    
    public static TrackersContext getTrackersContext(String username) {
        return (TrackersContext) LinkServer.getContextManager().get(ContextUtils.trackersContextName(username), LinkServer.getCallerController());
    }
    
    public static void addStatus(TrackerContext trackerContext, TrackerStatus status) throws DataTableException, ContextException {
        // The bean is converted to one record in TrackerStatus.FORMAT and appended to the existing
        // statuses.
        trackerContext.addVariableRecord(TrackerContext.V_STATUSES, LinkServer.getCallerController(),
                DataTableConversion.beanToRecord(status, TrackerStatus.FORMAT, true, false));
    }
}
