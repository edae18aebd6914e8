/*
 * Builds the counter gauge's property list by taking every definition the radial gauge context
 * creates and then dropping the pointer, measured-value and 3D-effect entries. The list is read
 * before and after the removals, and both readings go to setupVariableString.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.widget.WidgetTemplate;

import java.util.List;

public class WCounterGaugeContext extends WRadialGaugeContext {
	/**
	 * Instantiates a new w counter gauge context.
	 * 
	 * @param component
	 *            the component
	 * @param widget
	 *            the widget
	 */
	public WCounterGaugeContext(WRadialGauge component, WidgetTemplate widget) {
		super(component, widget);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renretec.aggregate.common.widget.gauge.WRadialGaugeContext#createVariableDefinitions()
	 */
	@Override
	protected void createVariableDefinitions() {
		// This call has to come first, because every name removed below is a definition it
		// creates.
		super.createVariableDefinitions();

		// Taken once the parent's definitions exist and before any removal.
		List<VariableDefinition> beforeVDs = getVariableDefinitions(null, true);

		removeVariableDefinition("pointerType");
		removeVariableDefinition("pointerColor");
		removeVariableDefinition("pointerShadowVisible");
		removeVariableDefinition("customPointerColor");
		removeVariableDefinition("minMeasuredValueVisible");
		removeVariableDefinition("maxMeasuredValueVisible");
		removeVariableDefinition("rangeOfMeasuredValuesVisible");		
		removeVariableDefinition("area3DEffectVisible");
		removeVariableDefinition("section3DEffectVisible");

		List<VariableDefinition> afterVDs = getVariableDefinitions(null, true);

		setupVariableString(beforeVDs, afterVDs);
	}
}
