/*
 * Wraps another header renderer and delegates to it. It then bolds the font and, unless the editor
 * model is in vertical mode, adjusts color and icon. Headers turn blue when the field has help
 * text and black otherwise, and the field's icon is placed left of the text. The table must be an
 * EditorTable, because the editor is read from it.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.datatableeditor.EditorTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.Logger;

import sun.swing.table.DefaultTableCellHeaderRenderer;

public class HeaderRenderer extends DefaultTableCellHeaderRenderer
{
    
    private final TableCellRenderer wrapped;
    
    public HeaderRenderer(TableCellRenderer wrapped)
    {
        this.wrapped = wrapped;
    }
    
    @Override
    public void updateUI()
    {
        // Only a wrapped JComponent is refreshed; this class does not call its own superclass
        // updateUI.
        if (wrapped instanceof JComponent)
        {
            ((JComponent) wrapped).updateUI();
        }
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        
        Component c = wrapped.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        DataTableEditor editor = ((EditorTable) table).getEditor();
        
        // Row 0 is passed because a header has no row, and only the column selects the field.
        int dtField = editor.convertTableToDataTableField(0, column);
        
        FieldFormat ff = dtField != -1 ? editor.getDataTable().getFormat().getField(dtField) : null;
        
        c.setFont(c.getFont().deriveFont(Font.BOLD));
        
        if (!editor.getModel().isVerticalMode())
        {
            if (ff != null && ff.getHelp() != null)
            {
                c.setForeground(Color.BLUE);
            }
            else
            {
                c.setForeground(Color.BLACK);
            }
            
            if (c instanceof JLabel)
            {
                JLabel label = (JLabel) c;
                
                if (ff != null && ff.getIcon() != null)
                {
                    label.setIcon(ResourceManager.getImageIcon(ff.getIcon()));
                    label.setHorizontalTextPosition(SwingConstants.RIGHT);
                }
                else
                {
                    // Clears the icon so that one set for an earlier column does not stay on a
                    // reused label.
                    label.setIcon(null);
                }
            }
            else
            {
                // Components that are not labels still get the bold font and color, but no icon.
                Logger.getLogger("ag.data_table_editor").warn("Unexpected header renderer component: " + c);
            }
        }
        
        return c;
    }
    
}
