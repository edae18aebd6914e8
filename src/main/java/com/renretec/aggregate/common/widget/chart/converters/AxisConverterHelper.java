/*
 * Maps the visual settings of a JFreeChart Axis to and from one DataRecord laid out by the shared
 * FORMAT. fillAxisRecord copies each of the 21 settings from the axis into the record, and turns
 * fonts, paints, insets and strokes into nested tables through FCFont, FCPaint, FCRectangleInsets
 * and FCStroke. fillAxisBean reads the same fields back and applies them to an axis. The VF_
 * constants are the field names that tie the format and both methods together. Being protected,
 * the helpers are reachable from this package and from subclasses.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;

import org.jfree.chart.axis.Axis;

public class AxisConverterHelper {
	
	/**
	 * Field names shared by FORMAT, fillAxisBean and fillAxisRecord; each string is the key under
	 * which a setting is stored, so renaming a value changes which field existing records are read
	 * from.
	 */
	public static final String VF_AXIS_LINE_PAINT = "axisLinePaint",
		VF_AXIS_LINE_STROKE = "axisLineStroke",
		VF_AXIS_LINE_VISIBLE = "axisLineVisible",
		VF_LABEL = "label",
		VF_LABEL_ANGLE = "labelAngle",
		VF_LABEL_FONT = "labelFont",
		VF_LABEL_INSETS = "labelInsets",
		VF_LABEL_PAINT = "labelPaint",
		VF_TICK_LABEL_FONT = "tickLabelFont",
		VF_TICK_LABEL_INSETS = "tickLabelInsets",
		VF_TICK_LABEL_PAINT = "tickLabelPaint",
		VF_TICK_LABELS_VISIBLE = "tickLabelsVisible",
		VF_TICK_MARK_INSIDE_LENGTH = "tickMarkInsideLength",
		VF_TICK_MARK_OUTSIDE_LENGTH = "tickMarkOutsideLength",
		VF_TICK_MARK_PAINT = "tickMarkPaint",
		VF_TICK_MARK_STROKE = "tickMarkStroke",
		VF_TICK_MARKS_VISIBLE = "tickMarksVisible",
		VF_VISIBLE = "visible",
		VF_MINOR_TICK_MARK_INSIDE_LENGTH = "minorTickMarkInsideLength", 
		VF_MINOR_TICK_MARK_OUTSIDE_LENGTH = "minorTickMarkOutsideLength", 
		VF_MINOR_TICK_MARKS_VISIBLE = "minorTickMarksVisible";
	
    /**
     * Built once when the class loads; the static block below adds one field per VF_ constant, 21
     * in all, and both fill methods depend on every one of them being present.
     */
    public static final TableFormat FORMAT = new TableFormat(1, 1);

    static {
        // Because the field list is built in a static initializer, Res.get() and Cres.get() must
        // already work when this class is first loaded; an exception here leaves the class
        // unusable and is reported as an ExceptionInInitializerError.
        FORMAT.addField("<" + VF_VISIBLE + "><B><A=1><D=" + Cres.get().getString("visible") + ">");
        // Unlike the later fields, visible and label are given in the string form of a field
        // format, with the localized text spliced into it.
        FORMAT.addField("<" + VF_LABEL + "><S><F=N>" + "<D=" + Res.get().getString("chLabel") + "><G=" + Res.get().getString("chLabel")
                + ">");
        // In each typed call the letter matches the kind of value passed fourth: 'T' with a table
        // built by an FC class, 'F' with a Float, 'B' with a Boolean. The last argument repeats
        // one localized string across related settings, for example chLabel for the label font,
        // paint, insets and angle.
        FORMAT.addField('T', VF_LABEL_FONT, Res.get().getString("chLabelFont"), FCFont.createTable(Axis.DEFAULT_AXIS_LABEL_FONT),
                Res.get().getString("chLabel"));
        FORMAT.addField('T', VF_LABEL_PAINT, Res.get().getString("chLabelPaint"), FCPaint.createTable(Axis.DEFAULT_TICK_LABEL_PAINT),
                Res.get().getString("chLabel"));
        FORMAT.addField('T', VF_LABEL_INSETS, Res.get().getString("chLabelInsets"), FCRectangleInsets.toTable(Axis.DEFAULT_AXIS_LABEL_INSETS),
                Res.get().getString("chLabel"));
        // 0 here means an unrotated label; the conversion between degrees and radians happens only
        // in the two fill methods.
        FORMAT.addField('F', VF_LABEL_ANGLE, Res.get().getString("chLabelAngle"), Float.valueOf(0),
                Res.get().getString("chLabel"));
        FORMAT.addField('B', VF_AXIS_LINE_VISIBLE, Res.get().getString("chAxisLineVisible"), Boolean.valueOf(true),
                Res.get().getString("chAxisLine"));
        FORMAT.addField('T', VF_AXIS_LINE_PAINT, Res.get().getString("chAxisLinePaint"), FCPaint.createTable(Axis.DEFAULT_AXIS_LINE_PAINT),
                Res.get().getString("chAxisLine"));
        FORMAT.addField('T', VF_AXIS_LINE_STROKE, Res.get().getString("chAxisLineStroke"), FCStroke.toTable(Axis.DEFAULT_AXIS_LINE_STROKE),
                Res.get().getString("chAxisLine"));
        FORMAT.addField('B', VF_TICK_LABELS_VISIBLE, Res.get().getString("chTickLabelsVisible"), Boolean.valueOf(true),
                Res.get().getString("chTickLabels"));
        FORMAT.addField('T', VF_TICK_LABEL_FONT, Res.get().getString("chTickLabelFont"), FCFont.createTable(Axis.DEFAULT_TICK_LABEL_FONT),
                Res.get().getString("chTickLabels"));
        FORMAT.addField('T', VF_TICK_LABEL_PAINT, Res.get().getString("chTickLabelPaint"), FCPaint.createTable(Axis.DEFAULT_TICK_LABEL_PAINT),
                Res.get().getString("chTickLabels"));
        FORMAT.addField('T', VF_TICK_LABEL_INSETS, Res.get().getString("chTickLabelInsets"), FCRectangleInsets.toTable(Axis.DEFAULT_TICK_LABEL_INSETS),
                Res.get().getString("chTickLabels"));
        FORMAT.addField('B', VF_TICK_MARKS_VISIBLE, Res.get().getString("chTickMarksVisible"), Boolean.valueOf(true),
                Res.get().getString("chTickMarks"));
        FORMAT.addField('T', VF_TICK_MARK_PAINT, Res.get().getString("chTickMarkPaint"), FCPaint.createTable(Axis.DEFAULT_TICK_MARK_PAINT),
                Res.get().getString("chTickMarks"));
        FORMAT.addField('T', VF_TICK_MARK_STROKE, Res.get().getString("chTickMarkStroke"), FCStroke.toTable(Axis.DEFAULT_TICK_MARK_STROKE),
                Res.get().getString("chTickMarks"));
        // Inside and outside lengths are plain floats passed to the axis unchanged, unlike the
        // angle.
        FORMAT.addField('F', VF_TICK_MARK_INSIDE_LENGTH, Res.get().getString("chTickMarkInsideLength"), Float.valueOf(0f),
                Res.get().getString("chTickMarks"));
        FORMAT.addField('F', VF_TICK_MARK_OUTSIDE_LENGTH, Res.get().getString("chTickMarkOutsideLength"), Float.valueOf(2f),
                Res.get().getString("chTickMarks"));
        // Minor tick marks share the tick-marks group string, and this is the only typed boolean
        // here passed false.
        FORMAT.addField('B', VF_MINOR_TICK_MARKS_VISIBLE, Res.get().getString("chMinorTickMarksVisible"), Boolean.valueOf(false),
                Res.get().getString("chTickMarks"));
        FORMAT.addField('F', VF_MINOR_TICK_MARK_INSIDE_LENGTH, Res.get().getString("chMinorTickMarkInsideLength"), Float.valueOf(0f),
                Res.get().getString("chTickMarks"));
        FORMAT.addField('F', VF_MINOR_TICK_MARK_OUTSIDE_LENGTH, Res.get().getString("chMinorTickMarkOutsideLength"), Float.valueOf(2f),
                Res.get().getString("chTickMarks"));
    }


    /**
     * Applies the fields of rec to axis in the order they are declared; rec must hold all 21
     * fields, since every getter is called without a check.
     */
    protected static void fillAxisBean(Axis axis, DataRecord rec) {
        axis.setVisible(rec.getBoolean(VF_VISIBLE));
        axis.setLabel(rec.getString(VF_LABEL));
        axis.setLabelFont(FCFont.createFont(rec.getDataTable(VF_LABEL_FONT)));
        axis.setLabelPaint(FCPaint.createPaint(rec.getDataTable(VF_LABEL_PAINT)));
        axis.setLabelInsets(FCRectangleInsets.toBean(rec.getValue(VF_LABEL_INSETS)));
        // Angle is stored in degrees, the axis expects radians
        axis.setLabelAngle(Math.toRadians(rec.getFloat(VF_LABEL_ANGLE)));
        axis.setAxisLineVisible(rec.getBoolean(VF_AXIS_LINE_VISIBLE));
        axis.setAxisLinePaint(FCPaint.createPaint(rec.getDataTable(VF_AXIS_LINE_PAINT)));
        axis.setAxisLineStroke(FCStroke.toBean(rec.getDataTable(VF_AXIS_LINE_STROKE)));
        axis.setTickLabelsVisible(rec.getBoolean(VF_TICK_LABELS_VISIBLE));
        axis.setTickLabelFont(FCFont.createFont(rec.getDataTable(VF_TICK_LABEL_FONT)));
        axis.setTickLabelPaint(FCPaint.createPaint(rec.getDataTable(VF_TICK_LABEL_PAINT)));
        axis.setTickLabelInsets(FCRectangleInsets.toBean(rec.getDataTable(VF_TICK_LABEL_INSETS)));
        axis.setTickMarksVisible(rec.getBoolean(VF_TICK_MARKS_VISIBLE));
        axis.setTickMarkPaint(FCPaint.createPaint(rec.getDataTable(VF_TICK_MARK_PAINT)));
        axis.setTickMarkStroke(FCStroke.toBean(rec.getDataTable(VF_TICK_MARK_STROKE)));
        axis.setTickMarkInsideLength(rec.getFloat(VF_TICK_MARK_INSIDE_LENGTH));
        axis.setTickMarkOutsideLength(rec.getFloat(VF_TICK_MARK_OUTSIDE_LENGTH));
        axis.setMinorTickMarksVisible(rec.getBoolean(VF_MINOR_TICK_MARKS_VISIBLE));
        axis.setMinorTickMarkInsideLength(rec.getFloat(VF_MINOR_TICK_MARK_INSIDE_LENGTH));
        axis.setMinorTickMarkOutsideLength(rec.getFloat(VF_MINOR_TICK_MARK_OUTSIDE_LENGTH));
    }
    
	/**
	 * Mirror of fillAxisBean that reads and writes the same 21 names, so the two methods stay
	 * symmetric; a field added to FORMAT needs a line in both.
	 */
	protected static void fillAxisRecord(Axis axis, DataRecord rec) {
        rec.setValue(VF_VISIBLE, axis.isVisible());
        rec.setValue(VF_LABEL, axis.getLabel());
        rec.setValue(VF_LABEL_FONT, FCFont.createTable(axis.getLabelFont()));
        rec.setValue(VF_LABEL_PAINT, FCPaint.createTable(axis.getLabelPaint()));
        rec.setValue(VF_LABEL_INSETS, FCRectangleInsets.toTable(axis.getLabelInsets()));
        // The axis holds radians as a double; converting back to degrees and narrowing to float
        // gives the form the F field stores. For example, an angle of Math.PI / 2 is written as
        // 90.0f, and fillAxisBean would then set Math.toRadians(90.0) again.
        rec.setValue(VF_LABEL_ANGLE, Float.valueOf((float) Math.toDegrees(axis.getLabelAngle())));
        rec.setValue(VF_AXIS_LINE_VISIBLE, axis.isAxisLineVisible());
        rec.setValue(VF_AXIS_LINE_PAINT, FCPaint.createTable(axis.getAxisLinePaint()));
        rec.setValue(VF_AXIS_LINE_STROKE, FCStroke.toTable(axis.getAxisLineStroke()));
        rec.setValue(VF_TICK_LABELS_VISIBLE, axis.isTickLabelsVisible());
        rec.setValue(VF_TICK_LABEL_FONT, FCFont.createTable(axis.getTickLabelFont()));
        rec.setValue(VF_TICK_LABEL_PAINT, FCPaint.createTable(axis.getTickLabelPaint()));
        rec.setValue(VF_TICK_LABEL_INSETS, FCRectangleInsets.toTable(axis.getTickLabelInsets()));
        rec.setValue(VF_TICK_MARKS_VISIBLE, axis.isTickMarksVisible());
        rec.setValue(VF_TICK_MARK_PAINT, FCPaint.createTable(axis.getTickMarkPaint()));
        rec.setValue(VF_TICK_MARK_STROKE, FCStroke.toTable(axis.getTickMarkStroke()));
        // Tick lengths are boxed as Float objects with no conversion, matching the plain getFloat
        // reads in fillAxisBean.
        rec.setValue(VF_TICK_MARK_INSIDE_LENGTH, Float.valueOf(axis.getTickMarkInsideLength()));
        rec.setValue(VF_TICK_MARK_OUTSIDE_LENGTH, Float.valueOf(axis.getTickMarkOutsideLength()));
        rec.setValue(VF_MINOR_TICK_MARKS_VISIBLE, axis.isMinorTickMarksVisible());
        rec.setValue(VF_MINOR_TICK_MARK_INSIDE_LENGTH, Float.valueOf(axis.getMinorTickMarkInsideLength()));
        rec.setValue(VF_MINOR_TICK_MARK_OUTSIDE_LENGTH, Float.valueOf(axis.getMinorTickMarkOutsideLength()));
    }
}
