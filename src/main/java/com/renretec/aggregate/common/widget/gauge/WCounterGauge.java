package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;

/**
 * Counter gauge, a radial gauge variant. Its context drops pointer, measured-value and 3D-effect
 * variables.
 */
public class WCounterGauge extends WRadialGauge {
	/**
	 * Instantiates a new w counter gauge.
	 * 
	 * @param name
	 *            the name
	 */
	public WCounterGauge(String name) {
		// The component id, context class, icon key and help id must stay in step. The context
		// class decides which variable definitions this component exposes.
		super(name, "counterGauge", WCounterGaugeContext.class, Cres.get().getString("wCounterGauge"),
				"gb_component_counter_gauge", "ls_widgets_counter_gauge");

		// The default size is a 200 x 200 square. Only the single-argument constructor applies it.
		setWidth(200);
		setHeight(200);
	}

	/**
	 * Instantiates a new w counter gauge.
	 * 
	 * @param name
	 *            the name
	 * @param componentId
	 *            the component id
	 * @param contextClass
	 *            the context class
	 * @param description
	 *            the description
	 * @param icon
	 *            the icon
	 * @param helpId
	 *            the help id
	 */
	public WCounterGauge(String name, String componentId, Class contextClass, String description, String icon,
			String helpId) {
		// This constructor sets no size of its own. Subclasses passing their own id and context
		// get only what WRadialGauge sets.
		super(name, componentId, contextClass, description, icon, helpId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.renretec.aggregate.common.widget.WidgetComponent#getComponentGroup()
	 */
	@Override
	public WidgetComponentFactory.ComponentGroup getComponentGroup() {
		return WidgetComponentFactory.ComponentGroup.GAUGES;
	}
}
