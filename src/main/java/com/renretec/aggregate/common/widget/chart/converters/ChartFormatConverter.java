/*
 * Format converter for chart objects that copies JFreeChart objects with their own clone when no
 * conversion is asked for, and otherwise leaves copying to DefaultFormatConverter.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.DefaultFormatConverter;

import org.jfree.util.PublicCloneable;

public class ChartFormatConverter extends DefaultFormatConverter<Object> {

    public ChartFormatConverter(Class cl, TableFormat f) {
        super(cl, f);
    }

    @Override
    public Object clone(Object value, boolean useConversion) {
        // A failing clone is rethrown unchecked, with the original exception kept as cause.
        if (!useConversion && value instanceof PublicCloneable) {
            PublicCloneable pc = (PublicCloneable) value;

            try {
                return pc.clone();
            } catch (CloneNotSupportedException ex) {
                throw new IllegalStateException(ex.getMessage(), ex);
            }
        }

        return super.clone(value, useConversion);
    }
}
