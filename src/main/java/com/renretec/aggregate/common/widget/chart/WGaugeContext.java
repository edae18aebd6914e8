/*
 * Declares the bindable variables of a gauge widget and routes writes to them.
 * createVariableDefinitions drops six inherited variables and adds one per WGauge property, each
 * with a table format from ChartConverters or GaugeView, so the V_ names must equal the property
 * names WGauge fires in its setters. writeReference treats "datasets" specially: a binding must
 * name a row, and that row's dataset takes the written value as a number, while writes to any
 * other property go to the superclass unchanged.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.GaugeView;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.context.WAbstractContext;

import java.util.List;

import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.DialTextAnnotation;
import org.jfree.chart.plot.dial.DialValueIndicator;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialRange;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.DefaultValueDataset;

public class WGaugeContext extends WAbstractContext<WComponentContext, WGauge> {

	/**
	 * Each of these values matches a property name passed to firePropertyChange in WGauge;
	 * renaming one side alone breaks the pairing.
	 */
	public final static String V_DATASETS = "datasets";
	public final static String V_GAUGE_BACKGROUND = "gaugeBackground";
	public final static String V_DIAL_CAP = "cap";
	public final static String V_FRAME = "frame";
	public final static String V_SCALES = "scales";
	public final static String V_RANGES = "ranges";
	public final static String V_NORMAL_POINTERS = "normalPointers";
	public final static String V_PIN_POINTERS = "pinPointers";
	public final static String V_DIAL_VALUE_INDICATOR = "indicators";
	public final static String V_DIAL_TEXT_ANNOTATION = "annotations";
	/**
	 * These two name fields inside a row of the scales map format, not component properties.
	 */
	public final static String V_SCALES_SCALE = "scale";
	public final static String V_SCALES_SCALE_DATASET_INDEX = "datasetIndex";
	
	public static final String V_VIEW = "view";
	
	public WGaugeContext(WGauge component, WidgetTemplate widget) {

		super(component, widget);
	}

	@Override
	protected void createVariableDefinitions() {

		super.createVariableDefinitions();
		
		// The gauge exposes none of these inherited variables; each removal must come after
		// super.createVariableDefinitions, which adds them.
		removeVariableDefinition("enabled");
		removeVariableDefinition("font");
		removeVariableDefinition("toolTipText");
		removeVariableDefinition("background");
		removeVariableDefinition("foreground");
		removeVariableDefinition("opaque");

		addComponentPropertyDefinition(V_DATASETS, Res.get().getString("chDataValues"), createListFormat(ChartConverters.VFT_VALUE_DATASET), DefaultValueDataset.class, true);
		addComponentPropertyDefinition(V_GAUGE_BACKGROUND, Res.get().getString("chBackground"), ChartConverters.VFT_DIAL_BACKGROUND, DialBackground.class);
		addComponentPropertyDefinition(V_FRAME, Res.get().getString("chFrame"), ChartConverters.VFT_DIAL_FRAME, StandardDialFrame.class);
		addComponentPropertyDefinition(V_VIEW, Res.get().getString("chView"), GaugeView.FORMAT);
		addComponentPropertyDefinition(V_DIAL_CAP, Res.get().getString("chCap"), ChartConverters.VFT_DIAL_CAP, DialCap.class);

		// Integer ('I') key field; together with the scale table field it makes each row of the
		// scales format one entry of WGauge's Map<Integer, StandardDialScale>.
		FieldFormat seriesNumber = FieldFormat.create(V_SCALES_SCALE_DATASET_INDEX, 'I');
		seriesNumber.setDescription(Res.get().getString("chDataSetIndex"));
		TableFormat scales = createMapFormat(seriesNumber, DataTableConversion.createTableField(V_SCALES_SCALE, Res.get().getString("chScales"), ChartConverters.VFT_SCALES_SCALE));
		addComponentPropertyDefinition(V_SCALES, Res.get().getString("chScales"), scales, StandardDialScale.class);
		addComponentPropertyDefinition(V_RANGES, Res.get().getString("chRanges"), createListFormat(ChartConverters.VFT_RANGES), StandardDialRange.class);
		addComponentPropertyDefinition(V_NORMAL_POINTERS, Res.get().getString("chNormalPointers"), createListFormat(ChartConverters.VFT_NORMAL_POINTERS), DialPointer.Pointer.class);
		addComponentPropertyDefinition(V_PIN_POINTERS, Res.get().getString("chPinPointers"), createListFormat(ChartConverters.VFT_PIN_POINTERS), DialPointer.Pin.class);
		addComponentPropertyDefinition(V_DIAL_VALUE_INDICATOR, Res.get().getString("chValueIndicators"), createListFormat(ChartConverters.VFT_DIAL_VALUE_INDICATOR), DialValueIndicator.class);
		addComponentPropertyDefinition(V_DIAL_TEXT_ANNOTATION, Res.get().getString("chTextAnnotations"), createListFormat(ChartConverters.VFT_DIAL_TEXT_ANNOTATION), DialTextAnnotation.class);
	}
	
	/**
	 * Bindings that omit a property name target the data values.
	 */
	@Override
	public String getDefaultPropertyName() {
		
		return V_DATASETS;
	}

    @SuppressWarnings("unchecked")
	@Override
    public void writeReference(Reference destination, Object value) throws ContextException
    {
        String property = getPropertyNameByReference(destination);

        if (V_DATASETS.equals(property))
        {
            // The row picks the dataset; for example, row 1 writes the second value, which the
            // default gauge's pin follows.
            if (destination.getRow() == null) {
            	throw new ContextException("Data Value index is not specified in binding target: " + destination);
            }
            
            List<DefaultValueDataset> datasets = getComponent().getDatasets();
            
            // With two datasets, rows 0 and 1 are accepted and row 2 is rejected here instead of
            // failing inside List.get.
            if (destination.getRow() >= datasets.size()) {
            	throw new ContextException("Data Value number " + destination.getRow() + " does not exist");
            }
            
            DefaultValueDataset dataset = datasets.get(destination.getRow());
            
            // A null result means the value could not be turned into a number; the message then
            // names the value and, when it is non-null, its class.
            Number num = Util.convertToNumber(value, false, true);
            
            if (num == null) {
            	throw new ContextException("Value returned by binding expression is not a number: " + value + (value != null ? " (" + value.getClass().getName() + ")" : ""));
            }
                       
            // Updates the existing dataset in place, so DefaultValueDataset notifies its own
            // listeners, but WGauge fires no property change because the list reference is
            // unchanged.
            dataset.setValue(num);
        }
        else
        {
            super.writeReference(destination, value);
        }
    }
}
