package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.widget.WidgetTemplate;

import java.util.List;

/**
 * Arc gauge context. It keeps exactly the variable set of the radial gauge context and adds or
 * removes nothing of its own.
 */
public class WArcGaugeContext extends WRadialGaugeContext {
	/**
	 * Instantiates a new w arc gauge context.
	 * 
	 * @param component
	 *            the component
	 * @param widget
	 *            the widget
	 */
	public WArcGaugeContext(WRadialGauge component, WidgetTemplate widget) {
		super(component, widget);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renretec.aggregate.common.widget.gauge.WRadialGaugeContext#createVariableDefinitions()
	 */
	@Override
	protected void createVariableDefinitions() {
		super.createVariableDefinitions();

		List<VariableDefinition> beforeVDs = getVariableDefinitions(null, true);
		
		// Both snapshots are taken at the same point, so they are always equal.
		// setupVariableString is still called with the pair, as in the sibling contexts.
		List<VariableDefinition> afterVDs = getVariableDefinitions(null, true);
		
		setupVariableString(beforeVDs, afterVDs);
	}
}
