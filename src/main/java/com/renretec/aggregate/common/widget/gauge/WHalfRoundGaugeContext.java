/*
 * Builds the half-round gauge's property list from the full radial gauge set, minus every LCD
 * display setting and the digital font. The parent fills in the definitions, then the method
 * snapshots them, strips sixteen LCD-related names, snapshots again and passes both lists to
 * setupVariableString.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.widget.WidgetTemplate;

import java.util.List;

public class WHalfRoundGaugeContext extends WRadialGaugeContext {
	/**
	 * Instantiates a new w half round gauge context.
	 * 
	 * @param component
	 *            the component
	 * @param widget
	 *            the widget
	 */
	public WHalfRoundGaugeContext(WRadialGauge component, WidgetTemplate widget) {
		super(component, widget);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renretec.aggregate.common.widget.gauge.WRadialGaugeContext#createVariableDefinitions()
	 */
	@Override
	protected void createVariableDefinitions() {
		// The removals below name definitions that this call creates, so it has to run first.
		super.createVariableDefinitions();

		List<VariableDefinition> beforeVDs = getVariableDefinitions(null, true);

		// WQuarterRoundGaugeContext removes the same sixteen names.
		removeVariableDefinition("lcdVisible");
		removeVariableDefinition("lcdValue");
		removeVariableDefinition("lcdColor");
		removeVariableDefinition("lcdDecimals");
		removeVariableDefinition("lcdInfoString");
		removeVariableDefinition("lcdInfoFont");
		removeVariableDefinition("lcdNumberSystem");
		removeVariableDefinition("lcdScientificFormat");
		removeVariableDefinition("lcdThresholdVisible");
		removeVariableDefinition("lcdThreshold");
		removeVariableDefinition("lcdThresholdBehaviourInverted");
		removeVariableDefinition("lcdUnitStringVisible");
		removeVariableDefinition("lcdValueFont");
		removeVariableDefinition("lcdUnitString");
		removeVariableDefinition("lcdUnitFont");
		removeVariableDefinition("digitalFont");

		// Read only after the last removal.
		List<VariableDefinition> afterVDs = getVariableDefinitions(null, true);

		setupVariableString(beforeVDs, afterVDs);
	}
}
