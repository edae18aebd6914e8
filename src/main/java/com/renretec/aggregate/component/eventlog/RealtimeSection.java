/*
 * Shows live events for the monitored event list in a sortable table, and also replays the history
 * stored for that list. The constructor builds the toolbar first, then the table and model.
 * EventListener receives subscribed events. MemoryHistoryLoader replays stored history each time
 * the model's monitored event list changes. Both feed shouldAddEvent and then addEvent, so live
 * and replayed events go through the same listener-code check, filter and highlighting before a
 * row is added on the event dispatch thread.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.client.util.AdjustableRowSorter;
import com.renretec.aggregate.client.util.WidthAdjuster;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.event.EventInfo;
import com.renretec.aggregate.common.event.EventLogHelper;
import com.renretec.aggregate.common.event.EventUtils;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.Util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class RealtimeSection extends EventLogSection
{
  /**
   * Field initializers run after the superclass constructor returns, so getLog() already answers
   * when this listener asks the log for its caller controller.
   */
  private EventListener listener = new EventListener();

  private JButton clearButton;
  
  public RealtimeSection(EventLog log, EventLogModel model)
  {
    super(log, model, true);
    
    initializeLayout();
    initializeModel();
  }
  
  /**
   * Installs the events table before the base initialization runs, then attaches a sorter and a
   * header mouse listener that share that sorter.
   */
  protected void initializeModel()
  {
    setTable(new EventsTable(this));
    
    super.initializeModel();
    
    AdjustableRowSorter sorter;
    getTable().setRowSorter(sorter = new AdjustableRowSorter(getTable().getModel()));
    getTable().getTableHeader().addMouseListener(new WidthAdjuster(getTable(), sorter));
    
    // Each change to the model's monitored event list triggers a replay of stored history for the
    // new list.
    getModel().addPropertyChangeListener("monitoredEventList", new MemoryHistoryLoader());
  }
  
  protected void initializeLayout()
  {
    super.initializeLayout();
    
    clearButton = new JButton();
    clearButton.setToolTipText(Cres.get().getString("elClearTooltip"));
    clearButton.setIcon(ResourceManager.getImageIcon("el_clear"));
    clearButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Empties the table model only; subscriptions and the filter stay as they are.
        getTableModel().clearAllEvents();
      }
    });
    
    getToolbar().add(clearButton);
    getToolbar().add(Box.createGlue());
  }
  
  /**
   * Passes the new entity list, this section's listener and a filter logger to the model, which
   * updates the subscriptions. On the event dispatch thread the update is queued as a log task; on
   * any other thread it runs on the caller.
   */
  void setEvents(final EntityList eventList)
  {
    Runnable updater = new Runnable()
    {
      public void run()
      {
        getModel().updateEventSubscription(eventList, getLog().getContextManager(), listener, Logger.getLogger("ag.eventfilters"));
      }
    };
    
    // Keep the subscription update off the event dispatch thread
    if (SwingUtilities.isEventDispatchThread())
    {
      getLog().addTask(updater);
    }
    else
    {
      updater.run();
    }
  }
  
  @Override
  void filterActivationFinished()
  {
    super.filterActivationFinished();
    
    // Drops rows gathered under the previous filter once the new filter is active.
    getTableModel().clearAllEvents();
  }
  
  /**
   * When the log ignores listener codes, every event passes; otherwise only events whose listener
   * matches this section's listener code are shown.
   */
  protected boolean shouldAddEvent(Event event)
  {
    if (getLog().isIgnoreListenerCode())
    {
      return true;
    }
    else
    {
      return Util.equals(event.getListener(), getListenerCode());
    }
  }
  
  protected void addEvent(Event event)
  {
    if (getModel().getEventsFilter() != null)
    {
      try
      {
        if (!getModel().getEventsFilter().pass(event, getLog().getCallerController(), getLog().getContextManager()))
        {
          return;
        }
      }
      catch (Exception ex)
      {
        Logger.getLogger("ag.event_log").warn("Error passing event '" + event + "' through a filter", ex);
      }
    }
    
    final EventInfo ei = new EventInfo(event);
    
    EventLogHelper.setHighlightingInfo(ei, getModel(), getLog().getContextManager());
    
    // The row is added on the event dispatch thread, and the follow-up info task for it is queued
    // with the log only after the row exists.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        getTableModel().addEvent(ei, true);
        getLog().addTask(new GetInfoTimerTask(ei));
      }
    });
  }
  
  private class EventListener extends DefaultContextEventListener
  {
    public EventListener()
    {
      // Passes this section's hash code to the base listener together with the log's caller
      // controller.
      super(getLog().getCallerController(), RealtimeSection.this.hashCode());
    }
    
    public boolean shouldHandle(Event event) throws EventHandlingException
    {
      return shouldAddEvent(event);
    }
    
    public void handle(Event event) throws EventHandlingException
    {
      Logger.getLogger("ag.event_log").debug("Handling event '" + event.getName() + "' of context '" + event.getContext() + "'");
      
      addEvent(event);
    }
  }
  
  /**
   * For each monitored reference, expands its context mask to concrete contexts and resolves the
   * entity to event definitions in each. It then feeds every stored history event of each
   * definition through shouldAddEvent and addEvent.
   */
  private final class MemoryHistoryLoader implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent e)
    {
      for (EntityReference ref : getModel().getMonitoredEventList())
      {
        for (Context con : ContextUtils.expandMaskToContexts(ref.getContext(), getLog().getContextManager(), listener.getCallerController()))
        {
          List<EventDefinition> defs = EventUtils.getEvents(con, ref.getEntity(), listener.getCallerController());
          
          for (EventDefinition ed : defs)
          {
            List<Event> events = con.getEventHistory(ed.getName());
            
            for (Event event : events)
            {
              if (shouldAddEvent(event))
              {
                addEvent(event);
              }
            }
          }
        }
      }
    }
  }
}
