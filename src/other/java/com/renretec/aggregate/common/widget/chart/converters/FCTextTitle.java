/*
 * Converts JFreeChart text titles to and from a one-record table. The table extends the shared
 * title format with fields for text, tooltip, font, paints, text alignment, expansion and a line
 * limit. toTable fills the shared fields through buildRecord and then sets the text-specific ones.
 * convertToBean lets the base class set the shared properties on a new TextTitle and then applies
 * the rest. A hidden tempText field and three bindings keep the title text across visibility
 * changes.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;

import java.awt.Color;

import org.jfree.chart.title.TextTitle;
import org.jfree.ui.HorizontalAlignment;

public class FCTextTitle extends FCTitle<TextTitle>
{
    /**
     * The clone is taken after the base static block has run, so every shared field is present
     * before the text fields are added.
     */
    public static final TableFormat FORMAT = FCTitle.FORMAT.clone();

    public static final String VF_BACKGROUND_PAINT = "backgroundPaint";
    public static final String VF_EXPAND_TO_FIT_SPACE = "expandToFitSpace";
    public static final String VF_FONT = "font";
    public static final String VF_MAXIMUM_LINES_TO_DISPLAY = "maximumLinesToDisplay";
    public static final String VF_PAINT = "paint";
    public static final String VF_TEXT = "text";
    public static final String VF_TEMP_TEXT = "tempText";
    public static final String VF_TEXT_ALIGNMENT = "textAlignment";
    public static final String VF_TOOL_TIP_TEXT = "toolTipText";

    static
    {
        FORMAT.addField(FieldFormat.create("<text><S><A=" + Cres.get().getString("title") + "><D=" + Cres.get().getString("text") + ">"), 1);
        FORMAT.addField(FieldFormat.create("<toolTipText><S><F=N><A=><D=" + Res.get().getString("chToolTipText") + ">"), 2);
        FORMAT.addField(FieldFormat.create(VF_FONT, 'T', Cres.get().getString("font"), FCFont.createTable(TextTitle.DEFAULT_FONT)), 3);
        FORMAT.addField(FieldFormat.create("<backgroundPaint><T><F=N>").setDescription(Res.get().getString("chBackgroundPaint")).setDefault(FCPaint.createTable(Color.WHITE)));
        FORMAT.addField(FieldFormat.create("<paint><T>").setDescription(Cres.get().getString("wPaint")).setDefault(FCPaint.createTable(TextTitle.DEFAULT_TEXT_PAINT)));
        // Hidden technical field to introduce "text" field dependent on "visible" and "tempText" fields
        FORMAT.addField("<tempText><S><F=H>");
        // The text field can be edited only while the title is visible. For example, with visible
        // true and text "Sales", tempText takes "Sales". Turning visible off sets text to '', but
        // an empty text leaves tempText unchanged, so it still holds "Sales". Turning visible back
        // on restores text to "Sales".
        FORMAT.addBinding(VF_TEXT + "#enabled", "{visible}");
        FORMAT.addBinding(VF_TEXT, "{visible} ? {tempText} : ''");
        FORMAT.addBinding(VF_TEMP_TEXT, "({text} == null) || ({text} == '') ? {tempText} : {text}");
        FORMAT.addField(CC_HORIZ_ALIGNMENT.createFieldFormat(VF_TEXT_ALIGNMENT, Res.get().getString("chTextAlignment")));
        FORMAT.addField("<" + VF_EXPAND_TO_FIT_SPACE + "><B><A=0><D=" + Res.get().getString("chExpandToFitSpace") + ">");
        // The line limit defaults to Integer.MAX_VALUE.
        FORMAT.addField("<" + VF_MAXIMUM_LINES_TO_DISPLAY + "><I><A=" + Integer.MAX_VALUE + "><D=" + Res.get().getString("chMaximumLinesToDisplay") + ">");

        DataTableConversion.registerFormatConverter(new FCTextTitle());
    }

    /**
     * convertToTable calls this method. buildRecord fills the shared fields on the extended
     * FORMAT, so one record carries both sets of fields. A null background paint is stored as null
     * rather than as a paint table.
     */
    public static Object toTable(TextTitle value)
    {
        DataRecord rec = buildRecord(value, FORMAT);
        rec.setValue(VF_BACKGROUND_PAINT, value.getBackgroundPaint() == null ? null : FCPaint.createTable(value.getBackgroundPaint()));
        rec.setValue(VF_EXPAND_TO_FIT_SPACE, value.getExpandToFitSpace());
        rec.setValue(VF_FONT, FCFont.createTable(value.getFont()));
        rec.setValue(VF_MAXIMUM_LINES_TO_DISPLAY, value.getMaximumLinesToDisplay());
        rec.setValue(VF_PAINT, FCPaint.createTable(value.getPaint()));
        rec.setValue(VF_TEXT, value.getText());
        rec.setValue(VF_TEXT_ALIGNMENT, CC_HORIZ_ALIGNMENT.convertToTable(value.getTextAlignment()));
        rec.setValue(VF_TOOL_TIP_TEXT, value.getToolTipText());

        return rec.wrap();
    }

    public FCTextTitle()
    {
        super(TextTitle.class, FORMAT);
    }

    /**
     * The record is ignored here; convertToBean sets every property afterwards.
     */
    @Override
    public TextTitle createTitle(DataRecord source)
    {
        return new TextTitle();
    }

    @Override
    public Object convertToTable(TextTitle value, TableFormat format)
    {
        return toTable(value);
    }

    @Override
    public TextTitle convertToBean(final Object value, TextTitle originalValue)
    {
        // The base call creates the title through createTitle and sets the shared properties; the
        // record is then read again for the text fields.
        TextTitle t = super.convertToBean(value, originalValue);

        DataRecord rec = ((DataTable) value).rec();

        // A null background field becomes a null paint again, which mirrors toTable.
        t.setBackgroundPaint(rec.getValue(VF_BACKGROUND_PAINT) == null ? null : FCPaint.createPaint((DataTable) rec.getValue(VF_BACKGROUND_PAINT)));
        t.setExpandToFitSpace(rec.getBoolean(VF_EXPAND_TO_FIT_SPACE));
        t.setFont(FCFont.createFont((DataTable) rec.getValue(VF_FONT)));
        t.setMaximumLinesToDisplay(rec.getInt(VF_MAXIMUM_LINES_TO_DISPLAY));
        t.setPaint(FCPaint.createPaint((DataTable) rec.getValue(VF_PAINT)));
        t.setText(rec.getString(VF_TEXT));
        t.setTextAlignment((HorizontalAlignment) CC_HORIZ_ALIGNMENT.convertToBean(rec.getValue(VF_TEXT_ALIGNMENT), null));
        t.setToolTipText(rec.getString(VF_TOOL_TIP_TEXT));

        return t;
    }
}
