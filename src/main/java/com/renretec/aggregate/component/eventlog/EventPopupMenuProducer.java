/*
 * Builds the right-click menu of the event log table from hooks overridden from the shared event
 * popup producer, whose generateMenuItems is called by EventsTable with the selected rows. Each
 * item's listener does its work only when clicked. Acknowledge and delete call functions on the
 * "events" context from the shared I/O thread pool and then refresh the row model owned by the
 * EventsTable passed in. Other items open the acknowledgements editor, show event data or invoke
 * configured actions. Context-related actions are fetched on a worker, but the menu waits for them
 * before it is returned, so they are present when it is shown.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.client.gui.dialog.DataTableEditorDialog;
import com.renretec.aggregate.client.operation.InvokeActionOperation;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.action.EntityRelatedActions;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.AbstractEventPopupMenuProducer;
import com.renretec.aggregate.common.event.Acknowledgement;
import com.renretec.aggregate.common.event.EventInfo;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.systemtree.ContextActionMenuHelper;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

class EventPopupMenuProducer extends AbstractEventPopupMenuProducer<JPopupMenu>
{
    /**
     * Owning table; it supplies the context manager, the section with its log settings and caller
     * controller, and the row model that the handlers refresh.
     */
    private final EventsTable eventsTable;
    
    EventPopupMenuProducer(EventsTable eventsTable)
    {
        this.eventsTable = eventsTable;
    }
    
    /**
     * Looks up the "events" context on every call rather than caching it; both acknowledge and
     * delete call their functions on it.
     */
    protected Context getEventsContext()
    {
        return eventsTable.getContextManager().get("events");
    }
    
    /**
     * Adds one item that acknowledges every selected event with a single text typed by the user.
     */
    @Override
    protected void createAcknowledgeItem(final List<EventInfo> events, JPopupMenu menu)
    {
        JMenuItem item = new JMenuItem();
        
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                final String ack = JOptionPane.showInputDialog(eventsTable.getSection().getLog(), Cres.get().getString("elEnterAckText"), Cres.get().getString("elEvtAck"), JOptionPane.QUESTION_MESSAGE);
                
                // Cancelling the dialog gives null and an empty entry gives an empty string; both
                // stop here without contacting the server.
                if (ack == null || ack.length() == 0)
                {
                    return;
                }
                
                for (final EventInfo ei : events)
                {
                    // Events without an id cannot be named in the acknowledge call, so they are
                    // skipped; each remaining event gets its own worker, so one failure does not
                    // stop the others.
                    if (ei.getEvent().getId() == null)
                    {
                        continue;
                    }
                    
                    // The worker returns the exception instead of throwing it, so done() can tell
                    // a failed call (non-null result) from a success (null).
                    SwingWorker<Exception, Object> sw = new SwingWorker<Exception, Object>()
                    {
                        @Override
                        public Exception doInBackground()
                        {
                            try
                            {
                                getEventsContext().callFunction("acknowledge", eventsTable.getSection().getLog().getCallerController(),
                                        new Object[] { ei.getEvent().getContext(), ei.getEvent().getName(), ei.getEvent().getId(), ack });
                                
                                // The acknowledgement is added locally only after the server call
                                // returned, with the log's user name and the client's current
                                // time, so the table shows it without reloading.
                                ei.getEvent().addAcknowledgement(new Acknowledgement(eventsTable.getSection().getLog().getSettings().getUsername(), new Date(), ack));
                                
                                return null;
                            }
                            catch (Exception ex)
                            {
                                return ex;
                            }
                        }
                        
                        @Override
                        protected void done()
                        {
                            try
                            {
                                // get() only reads a finished worker here; the catch turns
                                // interruption or an execution failure into an
                                // IllegalStateException on the event thread.
                                if (get() != null)
                                {
                                    ClientUtils.showError(Level.INFO, null, Cres.get().getString("elErrSettingAck"), get());
                                }
                            }
                            catch (Exception ex)
                            {
                                throw new IllegalStateException(ex);
                            }
                            
                            // The row is looked up in the live event list so that only this row is
                            // repainted with its new acknowledgement.
                            int row = eventsTable.getEventsTableModel().getEvents().indexOf(ei);
                            eventsTable.getEventsTableModel().fireTableRowsUpdated(row, row);
                        }
                    };
                    
                    // Running on the shared I/O pool keeps the server call off the event thread,
                    // while done() still runs on the event thread.
                    ComponentHelper.getIoThreadPool().submit(sw);
                }
            }
        });
        
        item.setText(Cres.get().getString("elAckEvent"));
        menu.add(item);
    }
    
    /**
     * Adds an item that opens the event's acknowledgements table in an editor dialog; the item is
     * disabled when the table is empty.
     */
    @Override
    protected void createViewAcknowledgementsDataItem(final EventInfo eventInfo, JPopupMenu menu)
    {
        // The table is fetched once when the menu is built; the enable check below and the dialog
        // both use this same instance.
        final DataTable acks = eventInfo.getEvent().getAcknowledgementsTable();
        
        JMenuItem item = new JMenuItem();
        
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                DataTableEditor dte = new DataTableEditor(ComponentHelper.getMainFrame(), acks, eventsTable.getSection().getLog().getSettings(), true);
                dte.getModel().setContextManager(eventsTable.getSection().getLog().getContextManager());
                DataTableEditorDialog dial = new DataTableEditorDialog(ComponentHelper.getMainFrame(), Cres.get().getString("elTmAck"), true, false, dte);
                dial.run();
            }
        });
        
        item.setText(Cres.get().getString("elViewAcknowledgements"));
        
        if (acks.getRecordCount() == 0)
        {
            item.setEnabled(false);
        }
        
        menu.add(item);
    }
    
    /**
     * Appends the remote context's grouped actions to a related-actions submenu, reusing the
     * menu's last entry if it is already a submenu.
     */
    @Override
    protected void createContextRelatedItems(final Context remoteContext, JPopupMenu menu)
    {
        final AggreGateDeviceController controller = eventsTable.getSection().getLog().getDeviceController();
        
        // Without a device controller no actions can be fetched, so the menu is left unchanged.
        if (controller == null)
        {
            return;
        }
        
        // The wait cursor marks the fetch; the worker's finally block restores the default cursor
        // whether loading succeeds or fails.
        eventsTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        SwingWorker<List<JMenuItem>, Object> initWorker = new SwingWorker<List<JMenuItem>, Object>()
        {
            @Override
            public List<JMenuItem> doInBackground()
            {
                try
                {
                    return ContextActionMenuHelper.getGroupedMenuItems(remoteContext, controller, eventsTable.getSection().getLog().getSettings());
                }
                finally
                {
                    eventsTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        };
        
        // The worker runs on the I/O pool, but get() below blocks the calling thread until it
        // finishes, so the menu is complete before it is shown.
        ComponentHelper.getIoThreadPool().submit(initWorker);
        try
        {
            JMenu subMenu;
            // The menu must already hold at least one component; on an empty menu this call
            // throws, and that is rethrown below as IllegalStateException.
            Component last = menu.getComponent(menu.getComponentCount() - 1);
            
            // If the last entry is a submenu, such as the one createEventRelatedItems adds, the
            // context actions join it after a separator, so there is one related-actions submenu
            // instead of two.
            if (last instanceof JMenu)
            {
                subMenu = (JMenu) last;
                subMenu.addSeparator();
            }
            else
            {
                subMenu = new JMenu(Cres.get().getString("relatedActions"));
                menu.add(subMenu);
            }
            
            for (JMenuItem item : initWorker.get())
            {
                subMenu.add(item);
            }
        }
        catch (Exception ex)
        {
            // Any failure, including an ExecutionException wrapping an error from the worker, is
            // rethrown unchecked to the menu builder.
            throw new IllegalStateException(ex);
        }
    }
    
    /**
     * Adds an item that deletes each selected event on the server, one call per event, all from a
     * single background worker.
     */
    @Override
    protected void createDeleteItem(final List<EventInfo> events, JPopupMenu menu)
    {
        JMenuItem item = new JMenuItem();
        
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                SwingWorker sw = new SwingWorker()
                {
                    @Override
                    public Object doInBackground()
                    {
                        for (EventInfo ei : events)
                        {
                            // Events without an id cannot be addressed by the delete call and stay
                            // in the table.
                            if (ei.getEvent().getId() == null)
                            {
                                continue;
                            }
                            try
                            {
                                getEventsContext().callFunction("delete", eventsTable.getSection().getLog().getCallerController(),
                                        new Object[] { ei.getEvent().getContext(), ei.getEvent().getName(), ei.getEvent().getId() });
                                // The local row, section model and range are updated on the event
                                // thread only after the server delete succeeded.
                                SwingUtilities.invokeLater(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        eventsTable.getEventsTableModel().removeEvent(ei);
                                        eventsTable.getEventsTableModel().fireTableDataChanged();
                                        eventsTable.getSection().getModel().eventDeleted(ei);
                                        eventsTable.getSection().updateRange();
                                    }
                                });
                            }
                            catch (Exception ex)
                            {
                                // A failed delete is reported and the loop moves on to the next
                                // event; the failed event's row stays because removal is posted
                                // only after success.
                                ClientUtils.showError(Level.INFO, null, Cres.get().getString("error"), ex);
                            }
                        }
                        
                        return null;
                    }
                };
                
                ComponentHelper.getIoThreadPool().submit(sw);
            }
        });
        
        item.setText(Cres.get().getString("elDeleteEvent"));
        menu.add(item);
    }
    
    /**
     * Builds one item for each configured event action whose target context resolves for this
     * event and groups them in a related-actions submenu.
     */
    @Override
    protected void createEventRelatedItems(final EventInfo ei, JPopupMenu menu)
    {
        List<JMenuItem> eventRelatedItems = new LinkedList<JMenuItem>();
        List<EntityRelatedActionDescriptor> eventActions = eventsTable.getSection().getLog().getSettings().getEventActions();
        
        if (eventActions != null)
        {
            for (final EntityRelatedActionDescriptor ad : eventActions)
            {
                // The event's source context is resolved with the caller controller; if it is
                // unknown, no target can be resolved and every action is skipped.
                final Context context = eventsTable.getContextManager().get(ei.getEvent().getContext(), eventsTable.getSection().getLog().getCallerController());
                final Context target = context != null ? EntityRelatedActions.getTargetContext(ad, context, ei.getEvent().getName(), EntityRelatedActions.ENTITY_EVENT, null) : null;
                
                if (target == null)
                {
                    continue;
                }
                
                JMenuItem item = new JMenuItem();
                item.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        try
                        {
                            // The action receives the source context's remote path and the event
                            // name as a one-record table in the execution format.
                            DataTable parameters = new DataTable(EntityRelatedActions.EXECUTION_FORMAT, new Object[] { context.getRemotePath(), ei.getEvent().getName() });
                            InvokeActionOperation.invoke(ad.getAction(), target, eventsTable.getSection().getLog().getSettings(), parameters);
                        }
                        catch (Exception ex)
                        {
                            // A failure of the action is only logged; no message is shown to the
                            // user.
                            Logger.getLogger("ag.properties_editor").error("Error executing action", ex);
                        }
                    }
                });
                
                item.setText(ad.getDescription());
                item.setIcon(ResourceManager.getImageIcon(ad.getIcon()));
                eventRelatedItems.add(item);
            }
        }
        
        // The submenu is added only when at least one action resolved, so no empty related-actions
        // entry appears.
        if (eventRelatedItems.size() > 0)
        {
            JMenu subMenu = new JMenu(Cres.get().getString("relatedActions"));
            
            for (JMenuItem item : eventRelatedItems)
            {
                subMenu.add(item);
            }
            
            menu.add(subMenu);
        }
    }
    
    /**
     * Adds an item that asks the section to display this event's data.
     */
    @Override
    protected void createShowEventDataItem(final EventInfo eventInfo, JPopupMenu menu)
    {
        JMenuItem item = new JMenuItem();
        
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                eventsTable.getSection().showEventData(eventInfo);
            }
        });
        
        item.setText(Cres.get().getString("elShowEventData"));
        menu.add(item);
    }
    
    /**
     * Resolves a context by path through the table's context manager, without the caller
     * controller that createEventRelatedItems passes.
     */
    protected Context getContext(String context)
    {
        return eventsTable.getContextManager().get(context);
    }
    
    /**
     * Takes a model index; callers holding view rows of a sorted table must convert them first.
     */
    public EventInfo getEventInfo(int row)
    {
        return eventsTable.getEventsTableModel().getEventInfo(row);
    }
}
