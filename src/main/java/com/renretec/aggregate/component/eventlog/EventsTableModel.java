/*
 * Holds the event log rows in a synchronized list and maps each column index to a string, using
 * the section's model for the column layout and the section for formatting. Events can be added at
 * either end, and an event whose id is already present is ignored. Removal fires no table event by
 * itself, and clearing always runs on the event thread. getEvents exposes the live list, which the
 * popup producer searches to refresh a single row.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.common.event.EventInfo;
import com.renretec.aggregate.common.event.EventLogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class EventsTableModel extends AbstractTableModel
{
    /**
     * The list is synchronized for access from worker threads and the event thread; compound steps
     * lock the list itself, as addEvent and getValueAt do.
     */
    private List<EventInfo> events = Collections.synchronizedList(new ArrayList<EventInfo>());
    private EventLogSection section;
    
    public EventsTableModel(EventLogSection section)
    {
        this.section = section;
    }
    
    @Override
    public int getRowCount()
    {
        return events.size();
    }
    
    @Override
    public int getColumnCount()
    {
        return section.getModel().getStaticColumnCount() + section.getModel().getAdditionalFieldCount();
    }
    
    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        EventInfo ei;
        
        synchronized (events)
        {
            // The row count may have dropped since the table asked for this row, so an
            // out-of-range row yields null instead of throwing.
            if (rowIndex >= events.size())
            {
                return null;
            }
            ei = events.get(rowIndex);
        }
        
        // Column 0 is always the creation time; the positions of the other fixed columns come from
        // the section model.
        if (columnIndex == 0)
        {
            return section.getCreationTimeString(ei);
        }
        else if (columnIndex == section.getModel().getContextNameColumnIndex())
        {
            return section.getContextNameString(ei, false);
        }
        else if (columnIndex == section.getModel().getEventNameColumnIndex())
        {
            return section.getEventNameString(ei, false);
        }
        else if (columnIndex == section.getModel().getEventLevelColumnIndex())
        {
            return section.getEventLevelString(ei);
        }
        else if (columnIndex == section.getModel().getEventDataColumnIndex())
        {
            return EventLogHelper.getEventDataString(ei, section.getModel().isShowDataFieldNames());
        }
        else if (columnIndex == section.getModel().getEventAckColumnIndex())
        {
            return section.getEventAckString(ei);
        }
        else if (columnIndex >= section.getModel().getStaticColumnCount() && columnIndex < section.getModel().getStaticColumnCount() + section.getModel().getAdditionalShownFields().size())
        {
            String fieldName = section.getModel().getAdditionalFieldName(columnIndex - section.getModel().getStaticColumnCount());
            return EventLogHelper.getAdditionalFieldValue(ei.getEvent().getData(), fieldName, section.getFormatter());
        }
        
        return null;
    }
    
    @Override
    public String getColumnName(int column)
    {
        return section.getModel().getColumnName(column);
    }
    
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return false;
    }
    
    /**
     * Inserts at the top or appends, and fires the matching single-row insert event while still
     * holding the lock.
     */
    public void addEvent(EventInfo ei, boolean toTheTop)
    {
        synchronized (events)
        {
            // Duplicates are found by a linear scan on id; an event without an id is never treated
            // as a duplicate.
            Long id = ei.getEvent().getId();
            
            // Skip events that are already present
            if (id != null)
            {
                for (EventInfo cur : events)
                {
                    if (id.equals(cur.getEvent().getId()))
                    {
                        return;
                    }
                }
            }
            
            if (toTheTop)
            {
                events.add(0, ei);
                fireTableRowsInserted(0, 0);
            }
            else
            {
                events.add(ei);
                fireTableRowsInserted(events.size() - 1, events.size() - 1);
            }
        }
    }
    
    /**
     * Fires no table event; callers must notify the table, as the delete handler does with
     * fireTableDataChanged.
     */
    public void removeEvent(EventInfo ei)
    {
        events.remove(ei);
    }
    
    /**
     * Takes a model index; an out-of-range index throws here, unlike in getValueAt.
     */
    public EventInfo getEventInfo(int index)
    {
        return events.get(index);
    }
    
    public void clearAllEvents()
    {
        // The filter activator clears from a worker thread; the clear and its table event then run
        // on the event thread, where the table reads the rows, after the rows already posted there.
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    // The re-entered call runs on the event thread, passes the check and performs
                    // the clear.
                    clearAllEvents();
                }
            });
            return;
        }
        events.clear();
        fireTableDataChanged();
    }
    
    /**
     * Returns the live list, not a copy; changes made through it fire no table events.
     */
    public List<EventInfo> getEvents()
    {
        return events;
    }
}
