/*
 * Converts a JFreeChart Range to and from a one-record table with float lower and upper bounds,
 * defaulting to 0 and 1. The naming expression labels a record with both bounds under their
 * localized captions, for example the lower caption, ": 0", then the upper caption and ": 1". The
 * static block registers an instance with DataTableConversion only after the fields are added.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.widget.Res;

import org.jfree.data.Range;

public class FCRange extends AbstractFormatConverter<Range> {
    public static final TableFormat FORMAT = new TableFormat(1, 1);
    public static final String VF_RANGE_LOWER_BOUND = "lowerBound";
    public static final String VF_RANGE_UPPER_BOUND = "upperBound";
    
    static {
        FORMAT.setNamingExpression(new Expression("'" + Res.get().getString("chLowerBound") + ": '+{" + VF_RANGE_LOWER_BOUND + "}+', " + Res.get().getString("chUpperBound") + ": '+{" + VF_RANGE_UPPER_BOUND + "}"));
        FORMAT.addField('F', VF_RANGE_LOWER_BOUND, Res.get().getString("chLowerBound"), (float) 0);
        FORMAT.addField('F', VF_RANGE_UPPER_BOUND, Res.get().getString("chUpperBound"), (float) 1);
        
        DataTableConversion.registerFormatConverter(new FCRange());
    }
    
    public FCRange() {
        super(Range.class, FORMAT);
    }
    
    public Range convertToBean(Object value, Range originalValue) {
        return toBean(value);
    }
    
    public static Range toBean(Object value) {
        // Reads the first record; the floats are widened to the doubles a Range holds, so a stored
        // 0.1f comes back as about 0.10000000149.
        DataRecord rec = ((DataTable) value).rec();
        return new Range(rec.getFloat(VF_RANGE_LOWER_BOUND), rec.getFloat(VF_RANGE_UPPER_BOUND));
    }
    
    public Object convertToTable(Range value, TableFormat format) {
        // The format argument is ignored; every range is written in FORMAT.
        return toTable(value);
    }
    
    public static Object toTable(Range value) {
        return simpleToTable(value, FORMAT);
    }
}
