/*
 * Reacts to a change in the real-time filter selection by looking up the chosen filter, activating
 * it on the model and reloading events to rebuild the table. The work runs as a session operation
 * built from the session context given at construction.
 */
package com.renretec.linkserver.web.eventlog;

import com.renretec.web.SessionContext;
import com.renretec.web.ViewLockedRunnable;
import com.renretec.web.action.Utilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.log4j.Logger;

class RealtimeFilterSelectionListener implements PropertyChangeListener
{
  private final EventLogModel eventLogModel;
  private final SessionContext sessionContext;

  public RealtimeFilterSelectionListener(EventLogModel eventLogModel, SessionContext sessionContext)
  {
    if (eventLogModel == null)
    {
      throw new NullPointerException();
    }
    if (sessionContext == null)
    {
      throw new NullPointerException();
    }
    this.eventLogModel = eventLogModel;
    this.sessionContext = sessionContext;
  }

  @Override
  public void propertyChange(final PropertyChangeEvent evt)
  {
    // A cleared selection (null) or a value equal to the old one does nothing, so no reload is
    // started.
    if ((evt.getNewValue() == null) || (evt.getNewValue().equals(evt.getOldValue())))
    {
      return;
    }

    Logger.getLogger("ag.web").debug("Event log (real time section) filter value chaged from: " + evt.getOldValue() + " to " + evt.getNewValue());

    // The model calls run inside a ViewLockedRunnable passed to Utilities.executeOperation for the
    // stored session, not directly on the listener's thread.
    Utilities.executeOperation(sessionContext, new ViewLockedRunnable(sessionContext)
    {

      @Override
      public void execute()
      {
        FilterListElement fle = eventLogModel.getFilterByStringDescription((String) evt.getNewValue());
        // The filter is activated before loading so that loadEventsAndRebuildTable works with the
        // new filter.
        eventLogModel.activateRealtimeFilter(fle, true, true);
        eventLogModel.loadEventsAndRebuildTable(false);
      }

      @Override
      public String toString()
      {
        // Fixed label for this operation, used wherever the operation is printed.
        return "Event log filter activation";
      }

    });
  }
}
