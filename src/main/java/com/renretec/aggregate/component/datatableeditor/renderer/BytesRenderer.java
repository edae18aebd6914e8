/*
 * Shows a byte count, or a byte rate when the editor options convert to true. The number is
 * divided by 1024 up to three times and paired with the matching localized unit. The resulting
 * text then goes through the generic renderer, which applies color, border and null handling.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Component;

import javax.swing.JTable;

public class BytesRenderer extends GenericRenderer
{
    boolean rate;
    
    public BytesRenderer(DataTableEditor editor, String editorOptions)
    {
        super(editor);
        rate = Util.convertToBoolean(editorOptions, false, false);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        long num = Util.convertToNumber(value, false, false).longValue();
         
        String unit = rate ? Cres.get().getString("buBps") : Cres.get().getString("buBytes");
        
        // Integer division truncates. 3,500,000 becomes 3417 and then 3, shown with the mega unit.
        // Values from 1024 giga and up stay in giga units.
        if (num >= 1024)
        {
            unit = rate ? Cres.get().getString("buKbps") : Cres.get().getString("buKbytes");
            
            num /= 1024L;
        }
        
        if (num >= 1024)
        {
            unit = rate ? Cres.get().getString("buMbps") : Cres.get().getString("buMbytes");
            
            num /= 1024L;
        }
        
        if (num >= 1024)
        {
            unit = rate ? Cres.get().getString("buGbps") : Cres.get().getString("buGbytes");
            
            num /= 1024L;
        }
        
        return super.getTableCellRendererComponent(table, num+" "+unit, isSelected, hasFocus, row, column);
    }
}
