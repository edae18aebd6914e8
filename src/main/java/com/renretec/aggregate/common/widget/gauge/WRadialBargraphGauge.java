package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;

import eu.hansolo.steelseries.tools.ColorDef;

import java.awt.Color;

/**
 * Radial bargraph gauge. It adds a bar color, a custom bar color and peak-value state.
 */
public class WRadialBargraphGauge extends WRadialGauge {
	/**
	 * The preset defaults to BLUE and the custom color to red. Property names must match the VF_*
	 * constants in WRadialBargraphGaugeContext.
	 */
	private ColorDef barGraphColor = ColorDef.BLUE;
	
	private Color customBarGraphColor = Color.red;
	
	private boolean peakValueEnabled = false;

	private boolean peakValueVisible = false;

	/**
	 * The peak starts hidden and disabled at 50.
	 */
	private double peakValue = 50;

	/**
	 * Instantiates a new w radial bargraph gauge.
	 * 
	 * @param name
	 *            the name
	 */
	public WRadialBargraphGauge(String name) {
		// The context class decides which of the fields below are exposed as variables.
		super(name, "radialBargraphGauge", WRadialBargraphGaugeContext.class,
				Cres.get().getString("wRadialBargraphGauge"), "gb_component_radial_bargraph_gauge",
				"ls_widgets_radial_bargraph_gauge");

		// The default is a 200 x 200 square.
		setWidth(200);
		setHeight(200);
	}

	/**
	 * Instantiates a new w radial bargraph gauge.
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
	public WRadialBargraphGauge(String name, String componentId, Class contextClass, String description, String icon,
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
		// The previous value is captured before assignment so listeners get both values.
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
	
	public ColorDef getBarGraphColor() {
		return barGraphColor;
	}
	
	/**
	 * A null value is stored and fired as is, with no check.
	 */
	public void setBarGraphColor(ColorDef v) {
		// Listeners on "barGraphColor" receive the old and new ColorDef.
		Object old = barGraphColor;
		barGraphColor = v;
		firePropertyChange("barGraphColor", old, v);
	}
	
	public Color getCustomBarGraphColor() {
		return customBarGraphColor;
	}
	
	/**
	 * A null value is stored unchecked.
	 */
	public void setCustomBarGraphColor(Color v) {
		Object old = customBarGraphColor;
		customBarGraphColor = v;
		firePropertyChange("customBarGraphColor", old, v);
	}
}
