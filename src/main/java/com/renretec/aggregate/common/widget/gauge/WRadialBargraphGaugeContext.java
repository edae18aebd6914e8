/*
 * Adapts the radial gauge's property list for the radial bargraph gauge. It removes the pointer
 * and 3D-effect definitions, replaces the custom bar graph color entry, and adds the bar color
 * plus three peak-value settings. Snapshots taken before and after these changes go to
 * setupVariableString.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;

import eu.hansolo.steelseries.tools.ColorDef;

import java.util.List;

public class WRadialBargraphGaugeContext extends WRadialGaugeContext {
	/**
	 * Each constant equals the property name that WRadialBargraphGauge fires from the matching
	 * setter.
	 */
	public static final String VF_BAR_GRAPH_COLOR = "barGraphColor";

	public static final String VF_CUSTOM_BAR_GRAPH_COLOR = "customBarGraphColor";

	public static final String VF_PEAK_VALUE_ENABLED = "peakValueEnabled";

	public static final String VF_PEAK_VALUE_VISIBLE = "peakValueVisible";

	public static final String VF_PEAK_VALUE = "peakValue";

	/**
	 * Instantiates a new w radial bargraph gauge context.
	 * 
	 * @param component
	 *            the component
	 * @param widget
	 *            the widget
	 */
	public WRadialBargraphGaugeContext(WRadialGauge component, WidgetTemplate widget) {
		super(component, widget);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renretec.aggregate.common.widget.gauge.WRadialGaugeContext#createVariableDefinitions()
	 */
	@Override
	protected void createVariableDefinitions() {
		// The parent's definitions must exist before any of them can be removed.
		super.createVariableDefinitions();

		List<VariableDefinition> beforeVDs = getVariableDefinitions(null, true);

		removeVariableDefinition("pointerType");
		removeVariableDefinition("pointerColor");
		removeVariableDefinition("pointerShadowVisible");
		removeVariableDefinition("customPointerColor");
		removeVariableDefinition("area3DEffectVisible");
		removeVariableDefinition("section3DEffectVisible");		

		// Drops any inherited definition under this name before the custom color is added again
		// below.
		removeVariableDefinition(VF_CUSTOM_BAR_GRAPH_COLOR);

		// Unlike the other additions, this overload takes the name explicitly and ColorDef.class
		// as the value type, matching the ColorDef field the gauge holds. The format comes from
		// GaugeHelper.FC_COLOR.
		addComponentPropertyDefinition(VF_BAR_GRAPH_COLOR, Res.get().getString("gaBarGraphColor"),
				GaugeHelper.FC_COLOR.createFieldFormat(VF_BAR_GRAPH_COLOR).wrapSimple(), ColorDef.class, GROUP_SCALE);		
		
		addComponentPropertyDefinition(Res.get().getString("gaCustomBarGraphColor"), FieldFormat.create(
				VF_CUSTOM_BAR_GRAPH_COLOR, 'C'), GROUP_SCALE);

		addComponentPropertyDefinition(Res.get().getString("gaPeakValueEnabled"), FieldFormat.create(VF_PEAK_VALUE_ENABLED,
				'B'), GROUP_PEAK);
		addComponentPropertyDefinition(Res.get().getString("gaPeakValueVisible"), FieldFormat.create(VF_PEAK_VALUE_VISIBLE,
				'B'), GROUP_PEAK);
		addComponentPropertyDefinition(Res.get().getString("gaPeakValue"), FieldFormat.create(VF_PEAK_VALUE, 'E'),
				GROUP_PEAK);

		List<VariableDefinition> afterVDs = getVariableDefinitions(null, true);

		setupVariableString(beforeVDs, afterVDs);
	}
}
