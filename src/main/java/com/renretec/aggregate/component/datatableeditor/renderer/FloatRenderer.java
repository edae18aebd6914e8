/*
 * Formats floats without an exponent and with up to six fractional digits, using PATTERN.
 * Infinite, NaN, very small and very large values fall back to Float.toString. floatToString is
 * static and public, so other code can apply the same rule with its own formatter.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FloatRenderer extends NumberRenderer
{
    
    public static final String PATTERN = "############.######";
    
    private NumberFormat formatter;
    
    public FloatRenderer(DataTableEditor editor)
    {
        super(editor);
    }
    
    @Override
    public void setValue(Object value)
    {
        // The formatter is created lazily and cached per renderer. It uses the default locale's
        // decimal separator.
        if (formatter == null)
        {
            formatter = new DecimalFormat(PATTERN);
        }
        
        String str = floatToString(formatter, value);
        
        setText(str);
    }
    
    public static String floatToString(NumberFormat formatter, Object floatValue)
    {
        // Non-Float values are converted through Util, so an Integer 5 becomes 5.0f and is printed
        // as "5".
        Float f = floatValue != null && floatValue instanceof Float ? (Float) floatValue : (Float) Util.convertToNumber(floatValue, false, false).floatValue();
        
        String str;
        
        // 1e-7f gives "1.0E-7" and 2e12f gives "2.0E12", while 12.5f goes through the pattern and
        // gives "12.5".
        if (f.isInfinite() || f.isNaN() || Math.abs(f) <= 1.0e-6 || Math.abs(f) >= 1.0e12f)
        {
            str = f.toString();
        }
        else
        {
            str = formatter.format(f);
        }
        
        return str;
    }
}
