/*
 * Static helpers that locate a user's trackers container and trackers through the server context
 * manager, always using the server caller controller. create converts a Tracker bean to a table
 * and calls the container's create function, then returns the child registered under the bean's
 * name. addStatus converts a TrackerStatus bean to a record and adds it to a tracker's statuses
 * table.
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.Server;

public class TrackerManager
{
  public static boolean exists(String user, String tracker)
  {
    // True when a context is found at the tracker path built from the user and tracker names.
    return Server.getContextManager().get(ContextUtils.trackerContextPath(user, tracker), Server.getCallerController()) != null;
  }
  
  public static TrackerContext create(String username, Tracker tracker) throws ContextException
  {
    TrackersContext trackersContext = getTrackersContext(username);
    // A user without a trackers container gets a ContextException that names the expected path.
    if (trackersContext == null)
    {
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.trackersContextPath(username));
    }
    
    trackersContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(tracker, Tracker.FORMAT, true));
    // The child is looked up by the bean's name, so the create function must register it under
    // that name.
    return (TrackerContext) trackersContext.getChild(tracker.getName(), Server.getCallerController());
  }

  public static TrackersContext getTrackersContext(String username)
  {
    // Returns null when no container exists at the user's trackers path.
    return (TrackersContext) Server.getContextManager().get(ContextUtils.trackersContextPath(username), Server.getCallerController());
  }
  
  public static void addStatus(TrackerContext trackerContext, TrackerStatus status) throws DataTableException, ContextException
  {
    // Converts the bean to one record in TrackerStatus.FORMAT and adds it to the statuses table.
    trackerContext.addVariableRecord("statuses", Server.getCallerController(), DataTableConversion.beanToRecord(status, TrackerStatus.FORMAT, true, false));
  }
}
