/*
 * Turns a one-value DataTable into the text written into SVG, chosen by field type code. Colors
 * become "#rrggbb", floats use fixed US-locale notation, and the other constants use the value's
 * toString. toHTML then applies the parameter's pattern and returns null after logging a
 * DataTableException.
 */
package com.renretec.aggregate.common.widget.svg;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;

import java.awt.Color;
import java.text.MessageFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public enum SVGEncoder {
    COLOR(String.valueOf('C')) {
        @Override
        protected String toHTMLImpl(DataTable value) throws DataTableException {
            Color color = (Color) SVGUtils.beanFromTable(value);
            String result = null;
            if (color != null) {
                // getRGB packs alpha into the top byte, and "%08x" always prints eight digits, so
                // dropping the first two leaves red, green and blue. Opaque red, 0xFFFF0000,
                // becomes "ffff0000", then "#ff0000".
                String hexColor = String.format("%08x", color.getRGB());
                result = "#" + hexColor.substring(2, hexColor.length());
            }
            return result;
        }
    },
    FLOAT(String.valueOf('F')) {
        @Override
        protected String toHTMLImpl(DataTable value) throws DataTableException {
            Float f = (Float) SVGUtils.beanFromTable(value);
            // "%f" prints six decimals, so 1.5 becomes "1.500000"; Locale.US keeps '.' as the
            // decimal separator.
            return f != null ? String.format(Locale.US, "%f", f) : null;
        }
    },
    INTEGER(String.valueOf('I')),
    STRING(String.valueOf('S'));

    private final String type;

    /**
     * The raw value fills {0} of a MessageFormat pattern, so "{0}px" with "12" gives "12px". A
     * null value or an empty pattern returns the raw value unchanged.
     */
    public static String patternIfNeeded(String rawValue, AGGParameter parameter) {
        return rawValue != null && !StringUtils.isEmpty(parameter.getPattern()) ? MessageFormat.format(parameter.getPattern(), rawValue) : rawValue;
    }


    SVGEncoder(String type) {
        this.type = type;
    }

    public String type() {
        return type;
    }

    public String toHTML(DataTable value, AGGParameter parameter) {
        try {
            String rawValue = toHTMLImpl(value);
            return patternIfNeeded(rawValue, parameter);
        } catch (DataTableException e) {
            Log.WIDGETS.error(e.getMessage(), e);
            return null;
        }
    }

    protected String toHTMLImpl(DataTable value) throws DataTableException {
        Object o = SVGUtils.beanFromTable(value);
        return o == null ? null : o.toString();
    }
}
