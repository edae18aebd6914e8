/*
 * Converts a JFreeChart BarPainter to and from a one-record table laid out like FCXYBarPainter's
 * format, storing a type code and, for gradient painters, the three gradient factors g1, g2 and
 * g3. Loading the class registers an instance with DataTableConversion.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.util.ReflectUtils;

import org.jfree.chart.renderer.category.BarPainter;
import org.jfree.chart.renderer.category.GradientBarPainter;
import org.jfree.chart.renderer.category.StandardBarPainter;

public class FCBarPainter extends AbstractFormatConverter<BarPainter> {

    /**
     * Must stay above the static block: static initializers run in textual order, and the
     * constructor called there reads FORMAT.
     */
    public static final TableFormat FORMAT = FCXYBarPainter.FORMAT.clone();

    static {
        DataTableConversion.registerFormatConverter(new FCBarPainter());
    }

    public FCBarPainter() {
        super(BarPainter.class, FORMAT);
    }

    @Override
    public Object convertToTable(BarPainter value, TableFormat tableFormat) {
        // Only GradientBarPainter and its subclasses keep gradient values; every other painter is
        // written as STANDARD.
        if (value instanceof GradientBarPainter) {
            // Gradient parameters are read from private fields of the painter
            Float g1 = ((Double) ReflectUtils.getPrivateField(value, "g1")).floatValue();
            Float g2 = ((Double) ReflectUtils.getPrivateField(value, "g2")).floatValue();
            Float g3 = ((Double) ReflectUtils.getPrivateField(value, "g3")).floatValue();

            return new DataRecord(FORMAT, FCXYBarPainter.GRADIENT, g1, g2, g3).wrap();
        } else {
            return new DataRecord(FORMAT, FCXYBarPainter.STANDARD).wrap();
        }
    }

    @Override
    public BarPainter convertToBean(Object value, BarPainter targetType) {
        DataTable dt = (DataTable) value;
        DataRecord rec = dt.rec();

        // Any type other than STANDARD is treated as gradient.
        if (rec.getInt("type") == FCXYBarPainter.STANDARD) {
            return new StandardBarPainter();
        } else {
            // The Float values unbox and widen to the doubles the GradientBarPainter constructor
            // takes, so a value stored as 0.9f comes back as the double nearest 0.9f rather than
            // as 0.9.
            Float g1 = rec.getFloat("g1");
            Float g2 = rec.getFloat("g2");
            Float g3 = rec.getFloat("g3");

            return new GradientBarPainter(g1, g2, g3);
        }
    }
}
