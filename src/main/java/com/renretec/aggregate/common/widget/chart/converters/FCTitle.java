/*
 * Converts JFreeChart titles to and from one-record data tables, and defines the fields that all
 * title kinds share. The static block registers the two alignment choice converters and fills
 * FORMAT with visibility, size, margin, padding, frame, position and alignment fields. Subclasses
 * clone FORMAT and add their own fields. buildRecord copies the common title properties into a
 * record, and a subclass whose format extends FORMAT can call it with that format and then fill
 * its extra fields. convertToBean reverses the copy after the subclass supplies a fresh title
 * through createTitle.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.datatable.converter.ChoicesConverter;
import com.renretec.aggregate.common.widget.Res;

import java.awt.BasicStroke;
import java.awt.Color;

import org.jfree.chart.block.LineBorder;
import org.jfree.chart.title.Title;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.VerticalAlignment;

public abstract class FCTitle<T extends Title> extends AbstractFormatConverter<T>
{
    /**
     * Filled once by the static block below. FCTextTitle clones it during its own class
     * initialization, which runs after this block because Java initializes a superclass before its
     * subclass.
     */
    protected static final TableFormat FORMAT = new TableFormat(1, 1);

    /**
     * Each choice converter maps a stored key such as "left" to the matching JFreeChart alignment
     * constant. Registering them in the static block lets the data table conversion layer use
     * them.
     */
    public static final ChoicesConverter CC_HORIZ_ALIGNMENT = new ChoicesConverter(HorizontalAlignment.class);
    public static final ChoicesConverter CC_VERTICAL_ALIGNMENT = new ChoicesConverter(VerticalAlignment.class);

    public static final String VF_FRAME = "frame";
    public static final String VF_HEIGHT = "height";
    public static final String VF_HORIZONTAL_ALIGNMENT = "horizontalAlignment";
    public static final String VF_MARGIN = "margin";
    public static final String VF_PADDING = "padding";
    public static final String VF_POSITION = "position";
    public static final String VF_VERTICAL_ALIGNMENT = "verticalAlignment";
    public static final String VF_WIDTH = "width";
    public static final String VF_VISIBLE = "visible";

    static
    {
        // The choices are added before each converter is registered and before createFieldFormat
        // uses it further down.
        CC_HORIZ_ALIGNMENT.add("center", Cres.get().getString("wCenter"), HorizontalAlignment.CENTER);
        CC_HORIZ_ALIGNMENT.add("left", Cres.get().getString("wLeft"), HorizontalAlignment.LEFT);
        CC_HORIZ_ALIGNMENT.add("right", Cres.get().getString("wRight"), HorizontalAlignment.RIGHT);
        DataTableConversion.registerFormatConverter(CC_HORIZ_ALIGNMENT);

        CC_VERTICAL_ALIGNMENT.add("top", Cres.get().getString("wTop"), VerticalAlignment.TOP);
        CC_VERTICAL_ALIGNMENT.add("bottom", Cres.get().getString("wBottom"), VerticalAlignment.BOTTOM);
        CC_VERTICAL_ALIGNMENT.add("center", Cres.get().getString("wCenter"), VerticalAlignment.CENTER);
        DataTableConversion.registerFormatConverter(CC_VERTICAL_ALIGNMENT);

        // One unit on every side is the default for the margin, the padding and the insets of the
        // frame's black line border.
        RectangleInsets ri = new RectangleInsets(1, 1, 1, 1);
        FORMAT.addField(FieldFormat.create("<" + VF_VISIBLE + "><B><A=1>").setDescription(Cres.get().getString("visible")));
        FORMAT.addField(FieldFormat.create("<" + VF_WIDTH + "><F><A=0.0>").setDescription(Cres.get().getString("width")));
        FORMAT.addField(FieldFormat.create("<" + VF_HEIGHT + "><F><A=0.0>").setDescription(Cres.get().getString("height")));

        FORMAT.addField(FieldFormat.create("<" + VF_MARGIN + "><T>").setDescription(Res.get().getString("chMargins")).setDefault(FCRectangleInsets.toTable(ri)));
        FORMAT.addField(FieldFormat.create("<" + VF_PADDING + "><T>").setDescription(Res.get().getString("chPadding")).setDefault(FCRectangleInsets.toTable(ri)));
        FORMAT.addField(FieldFormat.create("<" + VF_FRAME + "><T>").setDescription(Res.get().getString("chFrame")).setDefault(FCBlockFrame.toTable(new LineBorder(Color.BLACK, new BasicStroke(), ri))));

        // Position defaults to the bottom edge and vertical alignment to center, while no default
        // is passed here for horizontal alignment.
        FORMAT.addField(ChartConverters.FC_RECTANGLE_EDGE.createFieldFormat(VF_POSITION, Cres.get().getString("position"), ChartConverters.FC_RECTANGLE_EDGE.convertToTable(RectangleEdge.BOTTOM)));
        FORMAT.addField(CC_HORIZ_ALIGNMENT.createFieldFormat(VF_HORIZONTAL_ALIGNMENT, Res.get().getString("chHorizontalAlignment")));
        FORMAT.addField(CC_VERTICAL_ALIGNMENT.createFieldFormat(VF_VERTICAL_ALIGNMENT, Res.get().getString("chVerticalAlignment"), CC_VERTICAL_ALIGNMENT.convertToTable(VerticalAlignment.CENTER)));
    }

    public FCTitle(Class titleClass, TableFormat format)
    {
        super(titleClass, format);
    }

    /**
     * convertToBean calls this first and passes the whole record, so a subclass can choose
     * constructor arguments from it. The shared properties are set afterwards and replace anything
     * the constructor set.
     */
    public abstract T createTitle(DataRecord source);

    @Override
    public Object convertToTable(T value, TableFormat format)
    {
        // The record is built on the base FORMAT, so it holds only the shared title fields;
        // FCTextTitle overrides this method to add its text fields.
        DataRecord rec = buildRecord(value, FORMAT);
        
        return rec.wrap();
    }
    
    /**
     * Width and height are narrowed from double to float. The frame, insets, position and
     * alignments are each turned into nested tables or choice values by their own converters. The
     * caller gets the record unwrapped and can still set further fields that its format defines.
     */
    protected static DataRecord buildRecord(Title title, TableFormat format) {
        DataRecord rec = new DataRecord(format);

        rec.setValue(VF_FRAME, FCBlockFrame.toTable(title.getFrame()));
        rec.setValue(VF_HEIGHT, (float) title.getHeight());
        rec.setValue(VF_HORIZONTAL_ALIGNMENT, CC_HORIZ_ALIGNMENT.convertToTable(title.getHorizontalAlignment()));
        rec.setValue(VF_MARGIN, FCRectangleInsets.toTable(title.getMargin()));
        rec.setValue(VF_PADDING, FCRectangleInsets.toTable(title.getPadding()));
        rec.setValue(VF_POSITION, ChartConverters.FC_RECTANGLE_EDGE.convertToTable(title.getPosition()));
        rec.setValue(VF_VERTICAL_ALIGNMENT, CC_VERTICAL_ALIGNMENT.convertToTable(title.getVerticalAlignment()));
        rec.setValue(VF_WIDTH, (float) title.getWidth());
        rec.setValue(VF_VISIBLE, title.isVisible());

        return rec;
    }

    @Override
    public T convertToBean(final Object value, T originalValue)
    {
        DataRecord rec = ((DataTable) value).rec();

        // The subclass creates the instance, then every shared property is overwritten from the
        // record. originalValue is not read here.
        T t = createTitle(rec);

        t.setFrame(FCBlockFrame.toBean(rec.getValue(VF_FRAME)));
        t.setHeight(rec.getFloat(VF_HEIGHT));
        t.setHorizontalAlignment((HorizontalAlignment) CC_HORIZ_ALIGNMENT.convertToBean(rec.getValue(VF_HORIZONTAL_ALIGNMENT), null));
        t.setMargin(FCRectangleInsets.toBean(rec.getValue(VF_MARGIN)));
        t.setPadding(FCRectangleInsets.toBean(rec.getValue(VF_PADDING)));
        t.setPosition((RectangleEdge) ChartConverters.FC_RECTANGLE_EDGE.convertToBean(rec.getValue(VF_POSITION), null));
        t.setVerticalAlignment((VerticalAlignment) CC_VERTICAL_ALIGNMENT.convertToBean(rec.getValue(VF_VERTICAL_ALIGNMENT), null));
        t.setWidth(rec.getFloat(VF_WIDTH));
        t.setVisible(rec.getBoolean(VF_VISIBLE));

        return t;
    }
}
