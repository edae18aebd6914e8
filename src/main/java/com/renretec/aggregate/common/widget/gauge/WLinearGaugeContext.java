/*
 * Derives the linear gauge's property list from the radial gauge's by deleting the tick
 * orientation, frame and gauge type, pointer, area, knob and foreground settings. The parent
 * creates the definitions. The method then snapshots them, removes nineteen names, snapshots again
 * and hands both lists to setupVariableString. WLinearBargraphGaugeContext builds on the result.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.widget.WidgetTemplate;

import java.util.List;

public class WLinearGaugeContext extends WRadialGaugeContext {

	/**
	 * Instantiates a new w linear gauge context.
	 * 
	 * @param component
	 *            the component
	 * @param widget
	 *            the widget
	 */
	public WLinearGaugeContext(WRadialGauge component, WidgetTemplate widget) {
		super(component, widget);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renretec.aggregate.common.widget.gauge.WRadialGaugeContext#createVariableDefinitions()
	 */
	@Override
	protected void createVariableDefinitions() {
		// The parent's definitions must exist before the names below can be removed from them.
		super.createVariableDefinitions();

		List<VariableDefinition> beforeVDs = getVariableDefinitions(null, true);

		// Subclasses such as WLinearBargraphGaugeContext inherit this reduced set through their
		// own super call.
		removeVariableDefinition("tickmarkDirection");
		removeVariableDefinition("ticklabelOrientation");
		removeVariableDefinition("section3DEffectVisible");
		removeVariableDefinition("frameType");
		removeVariableDefinition("rangeOfMeasuredValuesVisible");
		removeVariableDefinition("pointerShadowVisible");
		removeVariableDefinition("expandedSectionsEnabled");
		removeVariableDefinition("gaugeType");
		removeVariableDefinition("pointerColor");
		removeVariableDefinition("foregroundType");
		removeVariableDefinition("pointerType");
		removeVariableDefinition("customPointerColor");
		removeVariableDefinition("areas");
		removeVariableDefinition("areasVisible");
		removeVariableDefinition("highlightArea");
		removeVariableDefinition("area3DEffectVisible");
		removeVariableDefinition("transparentAreasEnabled");
		removeVariableDefinition("knobType");
		removeVariableDefinition("knobStyle");

		List<VariableDefinition> afterVDs = getVariableDefinitions(null, true);

		setupVariableString(beforeVDs, afterVDs);
	}
}
