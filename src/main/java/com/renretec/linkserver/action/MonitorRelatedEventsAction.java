/*
 * Defines the "monitor" action, which opens an event log for those events of the defining context
 * that have a group. The optional "location" parameter places the window; its command is
 * registered in the constructor with a default WindowLocation table. Nothing is shown when no
 * grouped event exists, and the action returns null in every case.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;

public class MonitorRelatedEventsAction extends ServerActionDefinition {
  
  private static final String A_MONITOR = "monitor";

  public static class MonitorRelatedEventsActionImpl extends ServerAction {
    @Override    
    public ActionResult execute(ServerActionInput parameters) {
      Context<?, ?> invoker = getDefiningContext();

      DataTable locationData = getParameter(parameters, "location");
      // A missing location parameter leaves the location null.
      WindowLocation location = locationData != null ? new WindowLocation(locationData.rec()) : null;
      
      EntityList relatedEvents = new EntityList();
      for (EventDefinition ed : invoker.getEventDefinitions(getCallerController())) {
        // Events with no group are left out of the log.
        if (ed.getGroup() == null) continue;
        
        relatedEvents.add(invoker.getPath(), ed.getName());
      }
      
      // Avoids opening an empty log window.
      if (relatedEvents.getEntities().size() > 0) {
        getProcessor().showEventLog(invoker.toString() + " - " + Cres.get().getString("events"), relatedEvents, true, true, true, false, true, true, true, null, location);
      }
      
      return null;
    }
  }
  
  public MonitorRelatedEventsAction() {
    super(A_MONITOR, Lsres.get().getString("acMonitorRelatedEvents"), MonitorRelatedEventsActionImpl.class);
    setIcon("cm_monitor");
    // Index -300 is passed to setIndex.
    setIndex(-300);
    registerCommand(new GenericActionCommand("location", Lsres.get().getString("acWindowLocation"), new WindowLocation().toDataTable()));
  }
}
