/*
 * Formats doubles without an exponent and with up to nine fractional digits. Infinite, NaN, very
 * small and very large values fall back to Double.toString.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class DoubleRenderer extends NumberRenderer
{

    NumberFormat formatter;
    
    public DoubleRenderer(DataTableEditor editor)
    {
        super(editor);
    }
    
    @Override
    public void setValue(Object value)
    {
        // Non-Double values are converted through Util, so an Integer 5 becomes 5.0.
        Double d = value != null && value instanceof Double ? (Double) value : (Double) Util.convertToNumber(value, false, false).doubleValue();
        
        String str;
        
        // 0.0 gives "0.0" and 1e20 gives "1.0E20", while 3.14159 goes through the pattern and
        // gives "3.14159".
        if (d.isInfinite() || d.isNaN() || Math.abs(d) <= 1.0e-9 || Math.abs(d) >= 1.0e18)
        {
            str = d.toString();
        }
        else
        {
            // The formatter is created lazily and cached. It uses the default locale's decimal
            // separator.
            if (formatter == null)
            {
                formatter = new DecimalFormat("##################.#########");
            }
           
            str = formatter.format(d);            
        }
       
        setText(str);
    }
}
