package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;

import eu.hansolo.steelseries.tools.GaugeType;

/**
 * Quarter-round gauge, a radial variant with a fixed gauge type and no LCD variables.
 */
public class WQuarterRoundGauge extends WRadialGauge {

	/**
	 * Instantiates a new w quarter round gauge.
	 * 
	 * @param name
	 *            the name
	 */
	public WQuarterRoundGauge(String name) {
		// The id, context class and resource keys here select WQuarterRoundGaugeContext, which
		// strips the LCD variables.
		super(name, "quarterRoundGauge", WQuarterRoundGaugeContext.class, Cres.get().getString("wQuarterRoundGauge"), "gb_component_quarter_round_gauge", "ls_widgets_quarter_round_gauge");

		// The default is a 200 x 200 square.
		setWidth(200);
		setHeight(200);
		
		// GaugeType.TYPE1 is forced as the default shape. The six-argument constructor leaves the
		// inherited type instead.
		setGaugeType(GaugeType.TYPE1);
	}

	/**
	 * Instantiates a new w quarter round gauge.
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
	public WQuarterRoundGauge(String name, String componentId, Class contextClass, String description, String icon, String helpId) {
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
