/*
 * Converts JFreeChart block frames to and from a one-record table holding a type code, insets,
 * paint and stroke. LineBorder maps to type LINE with all three values, and BlockBorder maps to
 * type BLOCK without a stroke. Reading a table back picks the frame class from that code. The
 * static toBean and toTable do the work, and the converter methods only delegate to them.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.widget.Res;

import java.awt.BasicStroke;
import java.awt.Color;

import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.block.BlockFrame;
import org.jfree.chart.block.LineBorder;

public class FCBlockFrame extends AbstractFormatConverter<BlockFrame> {

    public static final TableFormat FORMAT = new TableFormat(1, 1);
    /**
     * These numbers are what the type field stores, so tables written earlier are read back
     * through them.
     */
    public static final int LINE = 0, BLOCK = 1;

    public static final String VF_INSETS = "insets",
            VF_PAINT = "paint",
            VF_STROKE = "stroke",
            VF_TYPE = "type";

    static {
        FORMAT.setNamingExpression(new Expression("{type#svdesc}"));

        FORMAT.addField("<" + VF_TYPE + "><I><A=" + LINE + "><S=<" + Res.get().getString("chLineBorder") + "=" + LINE + "><" + Res.get().getString("chBlockBorder") + "=" + BLOCK + ">><D=" + Cres.get().getString("type") + ">");
        FORMAT.addField(FieldFormat.create("<" + VF_INSETS + "><T><D=" + Res.get().getString("chInsets") + ">").setDefault(FCRectangleInsets.ONE));
        FORMAT.addField(FieldFormat.create("<" + VF_PAINT + "><T><D=" + Cres.get().getString("wPaint") + ">").setDefault(FCPaint.createTable(Color.black)));
        // Stroke is hidden for block borders
        FORMAT.addField(FieldFormat.create("<" + VF_STROKE + "><T>").setDefault(FCStroke.toTable(new BasicStroke())).setDescription(Res.get().getString("chStroke"))).addBinding("stroke#hidden", "{type} == " + BLOCK);
    }

    public static BlockFrame toBean(Object value) {
        DataRecord rec = ((DataTable) value).rec();

        // Only type LINE builds a LineBorder; any other code, not just BLOCK, gives a BlockBorder,
        // which takes no stroke.
        if (rec.getInt(VF_TYPE) == LINE) {
            return new LineBorder(FCPaint.createPaint((DataTable) rec.getValue(VF_PAINT)), FCStroke.toBean(rec.getDataTable(VF_STROKE)), FCRectangleInsets.toBean(rec.getValue(VF_INSETS)));
        } else {
            return new BlockBorder(FCRectangleInsets.toBean(rec.getValue(VF_INSETS)), FCPaint.createPaint((DataTable) rec.getValue(VF_PAINT)));
        }
    }

    public static Object toTable(BlockFrame value) {
        DataRecord rec = new DataRecord(FORMAT);

        rec.setValue(VF_INSETS, FCRectangleInsets.toTable(value.getInsets()));

        // Insets are set before the class check because both frame kinds have them; a BlockFrame
        // of any other class writes only insets, leaving type, paint and stroke as the new record
        // holds them.
        if (value instanceof LineBorder) {
            LineBorder lb = (LineBorder) value;

            rec.setValue(VF_PAINT, FCPaint.createTable(lb.getPaint()));
            rec.setValue(VF_STROKE, FCStroke.toTable(lb.getStroke()));
            rec.setValue(VF_TYPE, LINE);
        } else if (value instanceof BlockBorder) {
            BlockBorder bb = (BlockBorder) value;

            // No stroke is written for a BlockBorder, so its record keeps the stroke the new
            // record holds, which the binding hides while type is BLOCK.
            rec.setValue(VF_PAINT, FCPaint.createTable(bb.getPaint()));
            rec.setValue(VF_TYPE, BLOCK);
        }

        return rec.wrap();
    }

    public FCBlockFrame() {
        super(BlockFrame.class, FORMAT);
    }

    @Override
    public Object convertToTable(BlockFrame value, TableFormat format) {
        return toTable(value);
    }

    /**
     * Always builds a new frame from value alone; originalValue is not consulted.
     */
    @Override
    public BlockFrame convertToBean(Object value, BlockFrame originalValue) {
        return toBean(value);
    }

}
