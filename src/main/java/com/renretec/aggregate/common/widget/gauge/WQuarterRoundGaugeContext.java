/*
 * Produces the quarter-round gauge's property list: all radial gauge definitions except the
 * sixteen LCD display and digital font settings. After the parent fills in the definitions, the
 * method records them, removes those names, records them again and passes both lists to
 * setupVariableString.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.widget.WidgetTemplate;

import java.util.List;

public class WQuarterRoundGaugeContext extends WRadialGaugeContext {

	/**
	 * Instantiates a new w quarter round gauge context.
	 * 
	 * @param component
	 *            the component
	 * @param widget
	 *            the widget
	 */
	public WQuarterRoundGaugeContext(WRadialGauge component, WidgetTemplate widget) {
		super(component, widget);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renretec.aggregate.common.widget.gauge.WRadialGaugeContext#createVariableDefinitions()
	 */
	@Override
	protected void createVariableDefinitions() {
		// Called first because every name removed below is one of the definitions it creates.
		super.createVariableDefinitions();

		List<VariableDefinition> beforeVDs = getVariableDefinitions(null, true);

		// This list matches the one in WHalfRoundGaugeContext name for name.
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

		// Taken after the final removal.
		List<VariableDefinition> afterVDs = getVariableDefinitions(null, true);

		setupVariableString(beforeVDs, afterVDs);
	}
}
