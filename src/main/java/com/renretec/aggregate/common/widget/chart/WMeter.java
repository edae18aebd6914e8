/*
 * Configures a thermometer-style meter widget around one ThermometerPlot. The plot reads a single
 * DefaultValueDataset, the axis field holds the plot's own range axis, and the subranges are kept
 * as a DataTable in WMeterContext.VFT_SUBRANGES format rather than applied to the plot here.
 * Setters replace references and fire property changes; clone copies value, plot, axis and table
 * and then reconnects the cloned plot to the cloned value and axis.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;

import java.awt.BasicStroke;
import java.awt.Color;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.ThermometerPlot;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.ui.RectangleInsets;

public class WMeter extends WAbstractComponent {
	
	/**
	 * Starts at 35, inside the green 0–50 subrange set up in the constructor.
	 */
	private DefaultValueDataset value = new DefaultValueDataset(35);
	private ThermometerPlot plot;
	private NumberAxis axis;
	private DataTable subranges;
	
	public WMeter(String name) {
		
		super(name, "meter", WMeterContext.class, Cres.get().getString("wMeter"), "gb_component_meter", "ls_widgets_meter");
		
		setWidth(100);
		setHeight(200);
		
		plot = new ThermometerPlot(value);
		plot.setBulbRadius(25);
		plot.setColumnRadius(12);
		plot.setOutlineVisible(false);
		plot.setBackgroundAlpha(0);
		plot.setInsets(new RectangleInsets(5, 5, 5, 5));
		plot.setPadding(new RectangleInsets(10, 10, 10, 10));

		plot.setThermometerStroke(new BasicStroke(2.0f));
		plot.setThermometerPaint(Color.lightGray);
		plot.setGap(3);
		plot.setThermometerStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		
		// Taken from the plot rather than created anew, so changes made through this field reach
		// the plot's own axis.
		axis = (NumberAxis) plot.getRangeAxis();
		
		// Converts each Color into a nested table, the last column of every subrange row.
		FCPaint paintConverter = new FCPaint();

		subranges = new DataTable(WMeterContext.VFT_SUBRANGES);
		DataTable green = (DataTable) paintConverter.convertToTable(Color.GREEN);
		// Each row is a ThermometerPlot subrange constant, four bounds and a paint: normal green
		// 0–50, warning orange 50–75, critical red 75–100.
		subranges.addRecord().addInt(ThermometerPlot.NORMAL).addFloat(0).addFloat(50).addFloat(0).addFloat(50).addDataTable(green);
		DataTable orange = (DataTable) paintConverter.convertToTable(Color.ORANGE);
		subranges.addRecord().addInt(ThermometerPlot.WARNING).addFloat(50).addFloat(75).addFloat(50).addFloat(75).addDataTable(orange);
		DataTable red = (DataTable) paintConverter.convertToTable(Color.RED);
		subranges.addRecord().addInt(ThermometerPlot.CRITICAL).addFloat(75).addFloat(100).addFloat(75).addFloat(100).addDataTable(red);
	}
	
	public DefaultValueDataset getValue() {
		
		return value;
	}
	
	public void setValue(DefaultValueDataset value) {
		
		Object old = this.value;
		this.value = value;
		firePropertyChange("value", old, value);
	}
	
	public ThermometerPlot getPlot() {
		
		return plot;
	}
	
	public void setPlot(ThermometerPlot plot) {
		
		Object old = this.plot;
		this.plot = plot;
		firePropertyChange("plot", old, plot);
	}
	
	public NumberAxis getAxis() {
		
		return axis;
	}
	
	public void setAxis(NumberAxis axis) {
		
		Object old = this.axis;
		this.axis = axis;
		firePropertyChange("axis", old, axis);
	}
	
	public DataTable getSubranges() {
		
		return subranges;
	}
	
	public void setSubranges(DataTable subranges) {
		
		Object old = this.subranges;
		this.subranges = subranges;
		firePropertyChange("subranges", old, subranges);
	}
	
	/**
	 * The cloned plot shows the cloned value, and the cloned axis is the cloned plot's own range
	 * axis.
	 */
	@Override
	public WMeter clone() {
		
		try {
			WMeter clone = (WMeter) super.clone();
			
			clone.value = (DefaultValueDataset) value.clone();
			// The next calls set the dataset and range axis explicitly, so the cloned plot uses
			// the clone's own value and axis fields.
			clone.plot = (ThermometerPlot) plot.clone();
			clone.plot.setDataset(clone.value);
			clone.axis = (NumberAxis) axis.clone();
			clone.plot.setRangeAxis(clone.axis);
			// The subranges table is copied with DataTable's own clone rather than shared.
			clone.subranges = subranges.clone();
			
			return clone;
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}
	
}
