package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;

/**
 * Half-round gauge, a radial gauge variant. Its context strips all LCD-related variables.
 */
public class WHalfRoundGauge extends WRadialGauge {
	/**
	 * Instantiates a new w half round gauge.
	 * 
	 * @param name
	 *            the name
	 */
	public WHalfRoundGauge(String name) {
		// The context class passed here, WHalfRoundGaugeContext, determines that this gauge has no
		// LCD variables.
		super(name, "halfRoundGauge", WHalfRoundGaugeContext.class, Cres.get().getString("wHalfRoundGauge"),
				"gb_component_half_round_gauge", "ls_widgets_half_round_gauge");

		// The default size is 200 x 200. It is set only by the single-argument constructor.
		setWidth(200);
		setHeight(200);
	}

	/**
	 * Instantiates a new w half round gauge.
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
	public WHalfRoundGauge(String name, String componentId, Class contextClass, String description, String icon,
			String helpId) {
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
