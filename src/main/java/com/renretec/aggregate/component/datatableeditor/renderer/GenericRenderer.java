/*
 * Base renderer for data table editor cells. For each cell it reads the field's editor options
 * and, when the field has no custom editor, treats them as a foreground color. Otherwise it
 * restores the color captured at construction. Subclasses hook in through convertValue,
 * getRendererBorder and setValue, and null values are replaced by localized text before the
 * DefaultTableCellRenderer pass. Each returned component gets the renderer border and has its
 * preferred width capped at 80% of the maximum dialog width. HTML rendering is turned off unless a
 * subclass enables it.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.field.ColorFieldFormat;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.log4j.Logger;

public class GenericRenderer extends DefaultTableCellRenderer
{
    
    public static final Border BORDER = BorderFactory.createEmptyBorder(2, 5, 2, 5);
    
    /**
     * One static converter parses color strings for every instance.
     */
    private static final ColorFieldFormat CONVERTER = new ColorFieldFormat("converter");
    
    private final DataTableEditor editor;
    private final Color defaultColor;    
    
    public GenericRenderer(DataTableEditor editor)
    {
        this.editor = editor;
        // Captured before any option color is applied, so cells without options can return to the
        // original color.
        defaultColor = getForeground();
        
        // Disabling HTML rendering
        putClientProperty("html.disable", Boolean.TRUE);
        
        setHorizontalAlignment(LEFT);
    }
    
    DataTableEditor getEditor()
    {
        return editor;
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        String editorOptions = getEditorOptions(row, column);
        
        if (editorOptions != null)
        {
            try
            {
                // If parsing fails, the error is logged and the foreground stays as the previous
                // cell left it.
                Color c = CONVERTER.valueFromString(editorOptions);
                setForeground(c);
            }
            catch (Exception ex)
            {
                Logger.getLogger("ag.data_table_editor").error("Illegal editor options '" + editorOptions + "': " + ex.toString(), ex);
            }
        }
        else
        {
            setForeground(defaultColor);
        }
        
        // Conversion runs before the null check, so a subclass that returns null still gets the
        // null-cell text.
        value = convertValue(value);
        
        if (value == null)
        {
            // Null never reaches the superclass, so setValue overrides receive this text rather
            // than null.
            value = Pres.get().getString("dteNullCell");
        }
        
        // The superclass applies selection and focus colors and calls setValue, which subclasses
        // override.
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        
        if (c instanceof JComponent)
        {
            JComponent jc = (JComponent) c;
            
            jc.setBorder(getRendererBorder());
        }
        
        preventHorizontalScrolling(c);
        
        return c;
    }
    
    public static void preventHorizontalScrolling(Component c)
    {
        Dimension pref = c.getPreferredSize();
        Dimension max = ClientUtils.getMaximumDialogSize(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());
        
        // For a maximum dialog width of 1600, the cap is 1280. Only wider components are shrunk,
        // and their height is kept.
        int maxWidth = (max.width * 8) / 10;
        
        if (pref.width > maxWidth)
        {
            c.setPreferredSize(new Dimension(maxWidth, pref.height));
            
        }
    }
    
    private String getEditorOptions(int row, int column)
    {
        FieldFormat ff = editor.getOriginalTableModel().getFieldFormat(row, column);
        
        // Options are returned only when the field has no custom editor and the options are
        // non-empty. Otherwise the result is null.
        return ff != null && ff.getEditor() == null && ff.getEditorOptions() != null && ff.getEditorOptions().length() > 0 ? ff.getEditorOptions() : null;
    }
    
    protected Object convertValue(Object value)
    {
        return value;
    }
    
    protected Border getRendererBorder()
    {
        return BORDER;
    }
}
