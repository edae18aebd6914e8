/*
 * Switches an event log section to a new filter. It saves the column data, clears the table, looks
 * up the filter context and asks EventLogHelper to activate the filter on the section's model. On
 * success it queues a task on the event thread that resizes the columns and gives the section the
 * masks and events of the enabled rules. Every path ends in a single done() call, which queues the
 * stop-working event and the section's finish callback.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.EventLogHelper;

import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Switches the event log to another filter context; meant to run off the event thread, with UI
 * updates posted through invokeLater.
 */
class FilterActivator implements Runnable
{
    private final EventLogSection section;
    private final String filterContext;
    private final boolean realtime;
    private final boolean askForParams;
    
    /**
     * realtime and askForParams are not read here except to forward them to
     * EventLogHelper.activateFilter.
     */
    public FilterActivator(EventLogSection section, String filterContext, boolean realtime, boolean askForParams)
    {
        this.section = section;
        this.filterContext = filterContext;
        this.realtime = realtime;
        this.askForParams = askForParams;
    }
    
    @Override
    public void run()
    {
        try
        {
            Logger.getLogger("ag.event_log").debug("Activating filter: " + filterContext);
            
            section.saveColumnsData();
            // Column data is saved before the events are cleared so the widths of the old filter
            // are kept.
            section.getTableModel().clearAllEvents();
            
            // A null filter context means no filtering at all.
            if (filterContext == null)
            {
                section.disableFilter();
                done();
                return;
            }
            
            // Only runs when a filter context is given, so the null branch above sends the stop
            // event without a matching start event.
            section.fireGlobalStateEvent(EventLogSection.EVENT_START_WORKING);
            
            Context con = section.getLog().getContextManager().get(filterContext);
            
            if (con == null)
            {
                // An unknown context name always undoes the selection, unlike a failed activation,
                // which undoes it only when the log is displayable.
                Logger.getLogger("ag.event_log").warn("Error activating filter: context '" + filterContext + "' not available");
                section.undoFilterSelection();
                done();
                return;
            }
            
            // Passes the section's hash code, display state, settings, context manager and caller
            // controller through unchanged. A false result ends the activation without loading any
            // events.
            boolean res = EventLogHelper.activateFilter(section.getModel(), con, realtime, section.hashCode(), askForParams, section.getLog().isDisplayable(),
                    section.getLog().getSettings(), section.getLog().getContextManager(), section.getLog().getCallerController());
            
            if (!res)
            {
                // The selection is rolled back only when the log is on screen.
                if (section.getLog().isDisplayable())
                {
                    section.undoFilterSelection();
                }
                
                done();
                return;
            }
            
            // The rules are read from the model when this task runs on the event thread, after
            // activation has finished.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    section.updateColumnSizes();
                    
                    EntityList events = new EntityList();
                    
                    for (EventFilterRule rule : section.getModel().getRules())
                    {
                        // Disabled rules are skipped, so a filter whose rules are all disabled
                        // gives the section an empty list.
                        if (rule.isEnabled())
                        {
                            events.add(rule.getMask(), rule.getEvent());
                        }
                    }
                    
                    section.setEvents(events);
                }
            });
        }
        catch (Exception ex)
        {
            // Shows the failure to the user. The fall-through done() below still queues the finish
            // callback.
            ClientUtils.showError(Level.ERROR, null, Cres.get().getString("elErrActivatingFilter"), ex);
        }
        
        // done() runs once on every path, including after an exception, so the finishing state
        // event (2) always follows the start event (1).
        done();
    }
    
    private void done()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    section.fireGlobalStateEvent(EventLogSection.EVENT_STOP_WORKING);
                    section.filterActivationFinished();
                }
                catch (Exception ex)
                {
                    // Errors raised on the event thread are only logged here, not shown in a
                    // dialog like those caught in run.
                    Logger.getLogger("ag.event_log").error(Cres.get().getString("elErrActivatingFilter"), ex);
                }
            }
        });
    }
}
