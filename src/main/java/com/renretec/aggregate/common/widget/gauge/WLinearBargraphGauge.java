package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;

import eu.hansolo.steelseries.tools.Orientation;

/**
 * Linear bargraph gauge. It adds peak-value state on top of WLinearGauge.
 */
public class WLinearBargraphGauge extends WLinearGauge {
	/**
	 * The peak fields start disabled, hidden and at 50. Their property names must match the
	 * VF_PEAK_* names in WLinearBargraphGaugeContext.
	 */
	private boolean peakValueEnabled = false;

	private boolean peakValueVisible = false;

	private double peakValue = 50;

	/**
	 * Instantiates a new w linear bargraph gauge.
	 * 
	 * @param name
	 *            the name
	 */
	public WLinearBargraphGauge(String name) {
		// The name and size defaults are repeated from WLinearGauge, because this constructor
		// calls the multi-argument super constructor.
		super(name, "linearBargraphGauge", WLinearBargraphGaugeContext.class, Cres.get().getString("wLinearBargraphGauge"),
				"gb_component_linear_bargraph_gauge", "ls_widgets_linear_bargraph_gauge");

		// The default size is 100 wide by 400 tall with vertical orientation. It is a tall bar,
		// unlike the square radial gauges.
		setWidth(100);
		setHeight(400);
		setOrientation(Orientation.VERTICAL);
	}

	/**
	 * Instantiates a new w linear bargraph gauge.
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
	public WLinearBargraphGauge(String name, String componentId, Class contextClass, String description, String icon,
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

	/**
	 * Checks if is peak value visible.
	 * 
	 * @return true, if is peak value visible
	 */
	public boolean isPeakValueVisible() {
		return peakValueVisible;
	}

	/**
	 * Sets the peak value visible.
	 * 
	 * @param v
	 *            the new peak value visible
	 */
	public void setPeakValueVisible(boolean v) {
		// The old value is boxed to an Object before assignment so firePropertyChange receives
		// both the previous and the new value.
		Object old = peakValueVisible;
		peakValueVisible = v;
		firePropertyChange("peakValueVisible", old, v);
	}

	/**
	 * Gets the peak value.
	 * 
	 * @return the peak value
	 */
	public double getPeakValue() {
		return peakValue;
	}

	/**
	 * Sets the peak value.
	 * 
	 * @param v
	 *            the new peak value
	 */
	public void setPeakValue(double v) {
		// For a double, the event carries Double objects. Setting the same number again yields
		// equal old and new values.
		Object old = peakValue;
		peakValue = v;
		firePropertyChange("peakValue", old, v);
	}

	/**
	 * Checks if is peak value enabled.
	 * 
	 * @return true, if is peak value enabled
	 */
	public boolean isPeakValueEnabled() {
		return peakValueEnabled;
	}

	/**
	 * Sets the peak value enabled.
	 * 
	 * @param v
	 *            the new peak value enabled
	 */
	public void setPeakValueEnabled(boolean v) {
		Object old = peakValueEnabled;
		peakValueEnabled = v;
		firePropertyChange("peakValueEnabled", old, v);
	}
}
