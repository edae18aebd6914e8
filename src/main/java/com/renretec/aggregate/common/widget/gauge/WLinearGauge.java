package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;

import eu.hansolo.steelseries.tools.Orientation;

/**
 * Linear gauge, a radial gauge subclass. It is drawn as a vertical bar and its context removes
 * radial-only variables.
 */
public class WLinearGauge extends WRadialGauge {

	/**
	 * Instantiates a new w linear gauge.
	 * 
	 * @param name
	 *            the name
	 */
	public WLinearGauge(String name) {
		// Its own id, context and icon keys are passed here. Subclasses bypass this constructor
		// via the six-argument one.
		super(name, "linearGauge", WLinearGaugeContext.class, Cres.get().getString("wLinearGauge"), "gb_component_linear_gauge", "ls_widgets_linear_gauge");

		// The default is a 100 x 400 vertical bar. Only the single-argument constructor sets it.
		setWidth(100);
		setHeight(400);
		setOrientation(Orientation.VERTICAL);
	}

	/**
	 * Instantiates a new w linear gauge.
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
	public WLinearGauge(String name, String componentId, Class contextClass, String description, String icon, String helpId) {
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
