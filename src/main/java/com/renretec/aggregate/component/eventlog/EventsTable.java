/*
 * Displays the rows of an EventsTableModel and picks custom renderers for the level, context and
 * event columns by model column index. Each unselected row is painted in its event's color. A
 * popup trigger selects the clicked row if needed and asks an EventPopupMenuProducer to fill a
 * menu for all selected rows; the producer calls back into this table for its section, context
 * manager and model. Tooltips combine the strings the section formats for the cells with every
 * visible data field of the event. Columns are packed only when the section model uses horizontal
 * scrolling.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.client.util.ClientTableUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.event.AbstractEventPopupMenuProducer;
import com.renretec.aggregate.common.event.EventInfo;
import com.renretec.aggregate.common.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class EventsTable extends JTable
{
    private final TableCellRenderer contextRenderer;
    private final TableCellRenderer eventRenderer;
    private final TableCellRenderer levelRenderer;
    private final AbstractEventPopupMenuProducer<JPopupMenu> menuProducer;
    private final ContextManager contextManager;
    private final EventLogSection section;
    
    public EventsTable(EventLogSection section)
    {
        // section is assigned before pack() runs below, because pack reads the section's model.
        this.section = section;
        this.contextManager = section.getLog().getContextManager();
        contextRenderer = new ContextRenderer(section);
        eventRenderer = new EventRenderer(section);
        levelRenderer = new LevelRenderer();
        setRowHeight(19);
        addMouseListener(new PopupListener());
        pack();
        
        TableCellRenderer sr = getDefaultRenderer(String.class);
        
        // Turns off HTML interpretation in the default string renderer, so cell text that starts
        // with <html> is shown literally.
        if (sr instanceof JLabel)
        {
            ((JLabel) sr).putClientProperty("html.disable", Boolean.TRUE);
        }
        
        menuProducer = new EventPopupMenuProducer(this);
    }
    
    /**
     * Packs columns only in horizontal-scrolling mode; otherwise column widths are left to the
     * table.
     */
    public void pack()
    {
        if (section.getModel().isUseHorizontalScrolling())
        {
            ClientTableUtils.packColumns(this, 5, false);
        }
    }
    
    private JPopupMenu getPopupMenu(MouseEvent e)
    {
        Point popupLocation = new Point(e.getX(), e.getY());
        int clickedRow = rowAtPoint(popupLocation);
        
        // A popup on a row outside the selection makes that row the only selection, while a popup
        // inside a multi-row selection keeps it, so the menu acts on every selected row.
        if (!isRowSelected(clickedRow))
        {
            setRowSelectionInterval(clickedRow, clickedRow);
        }
        
        int[] selectedRows = getSelectedRows();
        JPopupMenu menu = new JPopupMenu();
        menuProducer.generateMenuItems(section.getModel(), selectedRows, menu);
        
        return menu;
    }
    
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
    {
        Component c = super.prepareRenderer(renderer, row, column);
        
        // Renderer components are reused across cells, so every branch sets the background;
        // otherwise a color from an earlier row would carry over to this one.
        if (!isCellSelected(row, column))
        {
            // Rows at or past the model's row count get no event color; the view row is converted
            // because sorting can reorder rows.
            Color color = row < getEventsTableModel().getRowCount() ? getEventsTableModel().getEventInfo(convertRowIndexToModel(row)).getColor() : null;
            
            if (color != null)
            {
                c.setBackground(color);
            }
            else
            {
                c.setBackground(getBackground());
            }
        }
        else
        {
            c.setBackground(getSelectionBackground());
        }
        
        if (c instanceof JComponent)
        {
            JComponent jc = (JComponent) c;
            // Gives every cell five pixels of padding on the left and right.
            jc.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        }
        
        return c;
    }
    
    @Override
    public String getToolTipText(MouseEvent event)
    {
        Point p = event.getPoint();
        int r = rowAtPoint(p);
        int c = columnAtPoint(p);
        
        // Outside any cell, the default tooltip is used.
        if (r == -1 || c == -1)
        {
            return super.getToolTipText(event);
        }
        
        EventsTableModel model = getEventsTableModel();
        // The row index is converted, as in prepareRenderer, because the view may be sorted.
        EventInfo ei = model.getEventInfo(convertRowIndexToModel(r));
        // The tooltip is HTML, so free text such as the acknowledgement and the data values is
        // escaped, while the section's strings are inserted as returned.
        String tooltip = "<html>";
        tooltip += Cres.get().getString("clServerTime") + ": " + section.getCreationTimeString(ei) + "<br>";
        tooltip += Cres.get().getString("context") + ": " + section.getContextNameString(ei, true) + "<br>";
        tooltip += Cres.get().getString("event") + ": " + section.getEventNameString(ei, true) + "<br>";
        tooltip += Cres.get().getString("level") + ": " + section.getEventLevelString(ei) + "<br>";
        
        String s = section.getEventAckString(ei);
        
        if (s != null)
        {
            tooltip += Cres.get().getString("elTmAck") + ": " + StringUtils.escapeHtml(s) + "<br>";
        }
        
        // Lists the visible fields of every data record, one per line, as the field format's text
        // followed by the value as a string.
        for (DataRecord rec : ei.getEvent().getData())
        {
            for (FieldFormat ff : rec.getFormat())
            {
                if (ff.isHidden())
                {
                    continue;
                }
                
                tooltip += ff.toString() + ": " + StringUtils.escapeHtml(rec.valueAsString(ff.getName())) + "<br>";
            }
        }
        
        tooltip += "</html>";
        return tooltip;
    }
    
    public EventsTableModel getEventsTableModel()
    {
        return (EventsTableModel) getModel();
    }
    
    /**
     * Both press and release are checked because platforms differ in which of them is the popup
     * trigger.
     */
    class PopupListener extends MouseAdapter
    {
        @Override
        public void mousePressed(MouseEvent e)
        {
            showPopup(e);
        }
        
        @Override
        public void mouseReleased(MouseEvent e)
        {
            showPopup(e);
        }
        
        private void showPopup(MouseEvent e)
        {
            if (e.isPopupTrigger())
            {
                getPopupMenu(e).show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
    
    @Override
    public TableCellRenderer getCellRenderer(int row, int column)
    {
        // Compares model column indices so that each renderer stays with its column after the user
        // moves columns.
        int mcol = convertColumnIndexToModel(column);
        
        if (mcol == section.getModel().getEventLevelColumnIndex())
        {
            return levelRenderer;
        }
        else if (mcol == section.getModel().getContextNameColumnIndex())
        {
            return contextRenderer;
        }
        else if (mcol == section.getModel().getEventNameColumnIndex())
        {
            return eventRenderer;
        }
        else
        {
            return super.getCellRenderer(row, column);
        }
    }
    
    public ContextManager getContextManager()
    {
        return contextManager;
    }
    
    public EventLogSection getSection()
    {
        return section;
    }
}
