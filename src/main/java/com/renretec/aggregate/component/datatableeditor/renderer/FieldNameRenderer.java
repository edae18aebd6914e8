/*
 * Renders field-name cells and marks those whose field has help text with a small blue triangle in
 * the top-right corner. getTableCellRendererComponent sets a flag that paint reads afterwards. The
 * mark therefore relies on each cell being configured right before it is painted.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;

public class FieldNameRenderer extends GenericRenderer
{
    
    private boolean drawAnnotation = true;
    
    public FieldNameRenderer(DataTableEditor editor)
    {
        super(editor);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // -1 means the cell maps to no data table field, and then no mark is drawn.
        int dtField = getEditor().convertTableToDataTableField(row, column);
        
        FieldFormat ff = dtField != -1 ? getEditor().getDataTable().getFormat().getField(dtField) : null;
        
        if (ff != null && ff.getHelp() != null)
        {
            // Only help text matters; the field's other properties do not affect the mark.
            drawAnnotation = true;
        }
        else
        {
            drawAnnotation = false;
        }
        
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
    
    @Override
    public void paint(Graphics g)
    {
        super.paint(g);
        
        if (drawAnnotation)
        {
            // With width w, the triangle's corners are (w-4,0), (w,0) and (w,4), a 4-pixel corner
            // flag.
            int size = 4;
            
            int[] xPoints = {getWidth() - size, getWidth(), getWidth()};
            int[] yPoints = {0, 0, size};
            
            g.setColor(Color.BLUE);
            g.fillPolygon(xPoints, yPoints, xPoints.length);
        }
    }
}
