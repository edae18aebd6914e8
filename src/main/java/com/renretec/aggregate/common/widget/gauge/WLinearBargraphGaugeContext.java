/*
 * Extends the linear gauge's property list with three peak-value settings for the linear bargraph
 * gauge. The linear gauge context first trims the radial set. This method then snapshots the
 * result, adds the peak definitions under GROUP_PEAK and snapshots again for setupVariableString.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;

import java.util.List;

public class WLinearBargraphGaugeContext extends WLinearGaugeContext {
	/**
	 * These three names match the property names that WLinearBargraphGauge passes to
	 * firePropertyChange in its peak-value setters.
	 */
	public static final String VF_PEAK_VALUE_ENABLED = "peakValueEnabled";

	public static final String VF_PEAK_VALUE_VISIBLE = "peakValueVisible";
	
	public static final String VF_PEAK_VALUE = "peakValue";

	/**
	 * Instantiates a new w linear bargraph gauge context.
	 * 
	 * @param component
	 *            the component
	 * @param widget
	 *            the widget
	 */
	public WLinearBargraphGaugeContext(WRadialGauge component, WidgetTemplate widget) {
		super(component, widget);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renretec.aggregate.common.widget.gauge.WLinearGaugeContext#createVariableDefinitions()
	 */
	@Override
	protected void createVariableDefinitions() {
		// Runs the linear gauge's removals, so beforeVDs already lacks the pointer, knob and area
		// entries.
		super.createVariableDefinitions();

		List<VariableDefinition> beforeVDs = getVariableDefinitions(null, true);

		addComponentPropertyDefinition(Res.get().getString("gaPeakValueEnabled"), FieldFormat.create(VF_PEAK_VALUE_ENABLED,
				'B'), GROUP_PEAK);
		addComponentPropertyDefinition(Res.get().getString("gaPeakValueVisible"), FieldFormat.create(VF_PEAK_VALUE_VISIBLE,
				'B'), GROUP_PEAK);
		addComponentPropertyDefinition(Res.get().getString("gaPeakValue"), FieldFormat.create(VF_PEAK_VALUE, 'E'),
				GROUP_PEAK);

		// Now also holds the three peak entries added above.
		List<VariableDefinition> afterVDs = getVariableDefinitions(null, true);

		setupVariableString(beforeVDs, afterVDs);
	}
}
