/*
 * Converts chart text titles to and from a one-record data table so their properties can be edited
 * as table fields, and registers that converter when the class loads. The static block extends a
 * copy of the shared title format with fields for text, tooltip, font, paints, alignment, fitting
 * and line limit. It also adds bindings that blank the text while the title is not visible and
 * restore it afterwards. toTable reads every text-title property into a record. convertToBean lets
 * the base title converter produce the title and then writes each of these fields back onto it.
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
     * Cloned so that the fields added below extend only the text-title format and leave the parent
     * title format unchanged.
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
    
    /**
     * FORMAT must be fully built before the registration at the end, because the registered
     * instance's constructor hands FORMAT to the base converter.
     */
    static
    {
        FORMAT.addField(FieldFormat.create("<" + VF_TEXT + "><S><A=" + Cres.get().getString("title") + ">" +
                "<D=" + Cres.get().getString("text") + ">"), 1);
        FORMAT.addField(FieldFormat.create("<" + VF_TOOL_TIP_TEXT + "><S><F=N><A=><D=" + 
                Res.get().getString("chToolTipText") + ">"), 2);
        FORMAT.addField(FieldFormat.create(VF_FONT, 'T', Cres.get().getString("font"), 
                FCFont.createTable(TextTitle.DEFAULT_FONT)), 3);
        FORMAT.addField(FieldFormat.create("<" + VF_BACKGROUND_PAINT + ">" + 
                "<T><F=N>").setDescription(Res.get().getString("chBackgroundPaint")).
                setDefault(FCPaint.createTable(Color.WHITE)));
        FORMAT.addField(FieldFormat.create("<" + VF_PAINT + ">" + 
                "<T>").setDescription(Cres.get().getString("wPaint")).
                setDefault(FCPaint.createTable(TextTitle.DEFAULT_TEXT_PAINT)));
        FORMAT.addField("<" + VF_TEMP_TEXT + "><S><F=H>");
        // Ties the enabled state of the text field to the visible field.
        FORMAT.addBinding("text#enabled", "{visible}");
        // These two bindings keep the last non-empty text in tempText. With text "Sales", hiding
        // the title sets text to the empty string, but tempText keeps "Sales" because text is now
        // empty. Showing the title again copies "Sales" back from tempText.
        FORMAT.addBinding("text", "{visible} ? {" + VF_TEMP_TEXT + "} : ''");
        FORMAT.addBinding(VF_TEMP_TEXT, "({text} == null) || ({text} == '') ? {tempText} : {text}");
        FORMAT.addField(CC_HORIZ_ALIGNMENT.createFieldFormat(VF_TEXT_ALIGNMENT, 
                Res.get().getString("chTextAlignment")));
        FORMAT.addField("<" + VF_EXPAND_TO_FIT_SPACE + "><B><A=0" + 
                "><D=" + Res.get().getString("chExpandToFitSpace") + ">");
        // The default limit is the largest int, which leaves the number of displayed lines
        // unrestricted.
        FORMAT.addField("<" + VF_MAXIMUM_LINES_TO_DISPLAY + "><I><A=" + Integer.MAX_VALUE + "><D=" + 
                Res.get().getString("chMaximumLinesToDisplay") + ">");
        
        // Runs once, when the class is initialized, so the converter is only available after this
        // class has been loaded.
        DataTableConversion.registerFormatConverter(new FCTextTitle());
    }
    
    /**
     * Starts from the base record built by buildRecord and overwrites the text-title fields. A
     * null background paint stays null instead of becoming a paint table. tempText is given the
     * same text so the two text bindings start in agreement.
     */
    public static Object toTable(TextTitle value)
    {
        DataRecord rec = buildRecord(value, FORMAT);
        rec.setValue(VF_BACKGROUND_PAINT, value.getBackgroundPaint() == null ? null : 
            FCPaint.createTable(value.getBackgroundPaint()));
        rec.setValue(VF_EXPAND_TO_FIT_SPACE, value.getExpandToFitSpace());
        rec.setValue(VF_FONT, FCFont.createTable(value.getFont()));
        rec.setValue(VF_MAXIMUM_LINES_TO_DISPLAY, value.getMaximumLinesToDisplay());
        rec.setValue(VF_PAINT, FCPaint.createTable(value.getPaint()));
        rec.setValue(VF_TEXT, value.getText());
        rec.setValue(VF_TEMP_TEXT, value.getText());
        rec.setValue(VF_TEXT_ALIGNMENT, CC_HORIZ_ALIGNMENT.convertToTable(value.getTextAlignment()));
        rec.setValue(VF_TOOL_TIP_TEXT, value.getToolTipText());
        
        return rec.wrap();
    }

    public FCTextTitle()
    {
        super(TextTitle.class, FORMAT);
    }

    @Override
    public TextTitle createTitle(DataRecord source)
    {
        // Ignores the source record and returns a TextTitle with library defaults.
        return new TextTitle();
    }

    @Override
    public Object convertToTable(TextTitle value, TableFormat format)
    {
        // The format argument is ignored; the result always follows FORMAT.
        return toTable(value);
    }
    
    @Override
    public TextTitle convertToBean(Object value, TextTitle originalValue)
    {
        // The base converter supplies the title object. The reads below expect value to be a
        // DataTable whose record follows FORMAT.
        TextTitle t = super.convertToBean(value, originalValue);
        DataRecord rec = ((DataTable) value).rec();
        // A null background-paint cell clears the background, mirroring toTable.
        t.setBackgroundPaint(rec.getValue(VF_BACKGROUND_PAINT) == null ? null :
            FCPaint.createPaint((DataTable) rec.getValue(VF_BACKGROUND_PAINT)));
        t.setExpandToFitSpace(rec.getBoolean(VF_EXPAND_TO_FIT_SPACE));
        t.setFont(FCFont.createFont((DataTable) rec.getValue(VF_FONT)));
        t.setMaximumLinesToDisplay(rec.getInt(VF_MAXIMUM_LINES_TO_DISPLAY));
        t.setPaint(FCPaint.createPaint((DataTable) rec.getValue(VF_PAINT)));
        t.setText(rec.getString(VF_TEXT));
        // The stored alignment cell is turned back into a HorizontalAlignment with no original
        // value to merge into.
        t.setTextAlignment((HorizontalAlignment) CC_HORIZ_ALIGNMENT.convertToBean(rec.getValue(VF_TEXT_ALIGNMENT), null));
        t.setToolTipText(rec.getString(VF_TOOL_TIP_TEXT));
        
        return t;
    }
}
