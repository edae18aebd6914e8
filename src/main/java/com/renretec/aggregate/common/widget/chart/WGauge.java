/*
 * Holds the configuration of a dial gauge widget as JFreeChart dial layers: a background, a frame,
 * a cap, integer-keyed scales, normal and pin pointers, value indicators, text annotations,
 * coloured ranges and value datasets, plus a GaugeView. The one-argument constructor fills these
 * with a ready-made two-scale dial; the six-argument one only creates a frame. Getters return the
 * live objects, so editing a returned list or map changes the gauge without any event, while each
 * setter replaces the whole reference and fires a property change with the old and new values.
 * clone builds an independent copy by converting every layer through its table format converter.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.converter.DefaultFormatConverter;
import com.renretec.aggregate.common.widget.GaugeView;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;

import java.awt.Color;
import java.awt.Font;
import java.awt.LinearGradientPaint;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jfree.chart.plot.dial.AbstractDialLayer;
import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.DialTextAnnotation;
import org.jfree.chart.plot.dial.DialValueIndicator;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialRange;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.ui.GradientPaintTransformType;
import org.jfree.ui.StandardGradientPaintTransformer;

public class WGauge extends WAbstractComponent {
	
	protected DialBackground gaugeBackground;
	/**
	 * Typed as AbstractDialLayer, but getFrame, setFrame and cloneFrame all work in
	 * StandardDialFrame, so getFrame throws ClassCastException if a different layer type is stored
	 * here.
	 */
	protected AbstractDialLayer frame;
	private DialCap cap = new DialCap();
	/**
	 * Keys are the integers the context exposes as "datasetIndex"; LinkedHashMap keeps insertion
	 * order, and clone rebuilds the map in that same order.
	 */
	protected Map<Integer, StandardDialScale> scales = new LinkedHashMap<Integer, StandardDialScale>();
	protected List<DialPointer.Pointer> normalPointers = new LinkedList<DialPointer.Pointer>();
	protected List<DialPointer.Pin> pinPointers = new LinkedList<DialPointer.Pin>();
	protected List<DialValueIndicator> indicators = new LinkedList<DialValueIndicator>();
	protected List<DialTextAnnotation> annotations = new LinkedList<DialTextAnnotation>();
	protected List<StandardDialRange> ranges = new LinkedList<StandardDialRange>();
	/**
	 * Each dataset holds one number; WGaugeContext.writeReference updates an entry in place by its
	 * list position, so indices here are what bindings address.
	 */
	protected List<DefaultValueDataset> datasets = new LinkedList<DefaultValueDataset>();
	protected GaugeView view = new GaugeView();
	
	/**
	 * Builds a 200 by 200 demonstration gauge: an outer 0..100 scale, an inner 0..10 scale, and
	 * one pointer, pin and indicator over two datasets.
	 */
	public WGauge(String name) {
		
		super(name, "gauge", WGaugeContext.class, Cres.get().getString("wGauge"), "gb_component_gauge", "ls_widgets_gauge");
		
		frame = new StandardDialFrame();
		
		setWidth(200);
		setHeight(200);
		
		// Vertical gradient from white at fraction 0 to pale blue at fraction 1, spanning 0..100
		// in y before the transformer is applied.
		gaugeBackground = new DialBackground(new LinearGradientPaint(0, 0, 0, 100, new float[] {0, 1}, new Color[] {new Color(255, 255, 255), new Color(170, 170, 220)}));
		gaugeBackground.setGradientPaintTransformer(
				new StandardGradientPaintTransformer(GradientPaintTransformType.VERTICAL));
		
		// The Pointer follows dataset 0 (outer value) and the Pin follows dataset 1; radius 0.35
		// keeps the pin inside the inner scale's ticks at 0.45.
		normalPointers.add(new DialPointer.Pointer(0));
		DialPointer.Pin pin = new DialPointer.Pin(1);
		pin.setRadius(0.35);
		pinPointers.add(pin);
		
		// Arguments are lower 0, upper 100, start angle -120, extent -300 (clockwise), major
		// increment 10 and minor count 4; the next two calls change these to 20 and 5, giving
		// labels 0, 20, 40, 60, 80, 100.
		StandardDialScale scale1 = new StandardDialScale(0, 100, -120, -300, 10, 4);
		scale1.setMajorTickIncrement(20.0);
		scale1.setMinorTickCount(5);
		scale1.setTickRadius(0.88);
		scale1.setTickLabelOffset(0.2);
		scale1.setTickLabelFont(new Font("Dialog", Font.PLAIN, 10));
		
		// Key 0 for the outer scale; key 1 below holds the inner one.
		scales.put(0, scale1);
		
		// Lower 0, upper 10, start 100 degrees, extent -100, major every 2, so labels 0, 2, 4, 6,
		// 8, 10 on a shorter arc drawn at radius 0.45.
		StandardDialScale scale2 = new StandardDialScale(0, 10, 100, -100, 2, 4);
		scale2.setTickLabelFont(new Font("Dialog", Font.PLAIN, 8));
		scale2.setTickRadius(0.45);
		scale2.setTickLabelOffset(0.13);
		
		scales.put(1, scale2);
		
		// The three ranges split 0..100 into green 0–50, orange 50–80 and red 80–100, all on the
		// same thin band between radii 0.52 and 0.54.
		StandardDialRange red = new StandardDialRange(80, 100, Color.RED);
		red.setInnerRadius(0.52);
		red.setOuterRadius(0.54);
		ranges.add(red);
		
		StandardDialRange orange = new StandardDialRange(50, 80, Color.ORANGE);
		orange.setInnerRadius(0.52);
		orange.setOuterRadius(0.54);
		ranges.add(orange);
		
		StandardDialRange green = new StandardDialRange(0, 50, Color.GREEN);
		green.setInnerRadius(0.52);
		green.setOuterRadius(0.54);
		ranges.add(green);
		
		DialTextAnnotation annotation1 = new DialTextAnnotation("Value");
		annotation1.setFont(new Font("Dialog", Font.BOLD, 14));
		annotation1.setRadius(0.7);
		annotations.add(annotation1);
		
		// Shows dataset 0's value as text at radius 0.5.
		DialValueIndicator indicator = new DialValueIndicator(0);
		indicator.setRadius(0.5);
		indicator.setFont(new Font("Dialog", Font.PLAIN, 10));
		indicators.add(indicator);
		
		// Starting values: 35 for the outer pointer on 0..100 and 7 for the pin on 0..10.
		datasets.add(new DefaultValueDataset(35.0));
		datasets.add(new DefaultValueDataset(7.0));
	}
	
	/**
	 * For component ids other than "gauge": only the frame is created, so gaugeBackground stays
	 * null and every list and the scale map start empty, while cap and view keep their default
	 * instances.
	 */
	public WGauge(String name, String componentId, Class<? extends WGaugeContext> contextClass, String description, String icon,
			String helpId) {
		
		super(name, componentId, contextClass, description, icon, helpId);
		
		frame = new StandardDialFrame();
	}
	
	public List<DialPointer.Pointer> getNormalPointers() {
		
		return normalPointers;
	}
	
	/**
	 * Like every setter here, replaces the reference rather than copying into the old list, then
	 * reports the previous object as the old value.
	 */
	public void setNormalPointers(List<DialPointer.Pointer> normalPointers) {
		
		Object old = this.normalPointers;
		this.normalPointers = normalPointers;
		firePropertyChange("normalPointers", old, normalPointers);
	}
	
	public DialBackground getGaugeBackground() {
		
		return gaugeBackground;
	}
	
	public void setGaugeBackground(DialBackground dialBackground) {
		
		Object old = this.gaugeBackground;
		this.gaugeBackground = dialBackground;
		firePropertyChange("gaugeBackground", old, dialBackground);
	}
	
	public AbstractDialLayer getFrameInternal() {
		
		return frame;
	}
	
	/**
	 * The cast holds as long as frame was set by a constructor or setFrame, which both store a
	 * StandardDialFrame.
	 */
	public StandardDialFrame getFrame() {
		
		return (StandardDialFrame) frame;
	}
	
	public void setFrame(StandardDialFrame frame) {
		
		Object old = this.frame;
		this.frame = frame;
		firePropertyChange("frame", old, frame);
	}
	
	public DialCap getCap() {
		
		return cap;
	}
	
	public void setCap(DialCap cap) {
		
		Object old = this.cap;
		this.cap = cap;
		firePropertyChange("cap", old, cap);
	}
	
	public Map<Integer, StandardDialScale> getScales() {
		
		return scales;
	}
	
	public void setScales(Map<Integer, StandardDialScale> scales) {
		
		Object old = this.scales;
		this.scales = scales;
		firePropertyChange("scales", old, scales);
	}
	
	public List<DialPointer.Pin> getPinPointers() {
		
		return pinPointers;
	}
	
	public void setPinPointers(List<DialPointer.Pin> pinPointers) {
		
		Object old = this.pinPointers;
		this.pinPointers = pinPointers;
		firePropertyChange("pinPointers", old, pinPointers);
	}
	
	public List<DialValueIndicator> getIndicators() {
		
		return indicators;
	}
	
	public void setIndicators(List<DialValueIndicator> indicators) {
		
		Object old = this.indicators;
		this.indicators = indicators;
		firePropertyChange("indicators", old, indicators);
	}
	
	public List<DialTextAnnotation> getAnnotations() {
		
		return annotations;
	}
	
	public void setAnnotations(List<DialTextAnnotation> annotations) {
		
		Object old = this.annotations;
		this.annotations = annotations;
		firePropertyChange("annotations", old, annotations);
	}
	
	public List<StandardDialRange> getRanges() {
		
		return ranges;
	}
	
	public void setRanges(List<StandardDialRange> ranges) {
		
		Object old = this.ranges;
		this.ranges = ranges;
		firePropertyChange("ranges", old, ranges);
	}
	
	public List<DefaultValueDataset> getDatasets() {
		
		return datasets;
	}
	
	public void setDatasets(List<DefaultValueDataset> datasets) {
		
		Object old = this.datasets;
		this.datasets = datasets;
		firePropertyChange("datasets", old, datasets);
	}
	
	/**
	 * Deep copy: each dial layer and the view go through a round trip in their table format
	 * converters, so the clone shares no mutable chart objects or view with the original. Any
	 * failure becomes an IllegalStateException.
	 */
	@Override
	public WGauge clone() {
		
		try {
			// super.clone gives a shallow copy; every mutable field is then replaced below, so a
			// field added to this class and left out here would stay shared with the original.
			WGauge clone = (WGauge) super.clone();
			
			clone.gaugeBackground = (DialBackground) new DefaultFormatConverter(DialBackground.class,
					ChartConverters.VFT_DIAL_BACKGROUND).clone(gaugeBackground, true);
			// Kept in an overridable method because it casts to StandardDialFrame; the remaining
			// layers are copied inline.
			cloneFrame(clone);
			
			clone.cap = (DialCap) new DefaultFormatConverter(DialCap.class, ChartConverters.VFT_DIAL_CAP).clone(cap, true);
			
			// Each scale keeps its key, so dataset index pairings survive the copy.
			clone.scales = new LinkedHashMap<Integer, StandardDialScale>();
			for (Map.Entry<Integer, StandardDialScale> e : scales.entrySet()) {
				clone.scales.put(e.getKey(),
						(StandardDialScale) new DefaultFormatConverter(StandardDialScale.class, ChartConverters.VFT_SCALES_SCALE)
								.clone(e.getValue(), true));
			}
			
			clone.normalPointers = new LinkedList<DialPointer.Pointer>();
			for (DialPointer.Pointer p : normalPointers) {
				clone.normalPointers.add((DialPointer.Pointer) new DefaultFormatConverter(DialPointer.Pointer.class,
						ChartConverters.VFT_NORMAL_POINTERS).clone(p, true));
			}
			
			clone.pinPointers = new LinkedList<DialPointer.Pin>();
			for (DialPointer.Pin p : pinPointers) {
				clone.pinPointers.add(
						(DialPointer.Pin) new DefaultFormatConverter(DialPointer.Pin.class, ChartConverters.VFT_PIN_POINTERS)
								.clone(p, true));
			}
			
			clone.indicators = new LinkedList<DialValueIndicator>();
			for (DialValueIndicator v : indicators) {
				clone.indicators.add((DialValueIndicator) new DefaultFormatConverter(DialValueIndicator.class,
						ChartConverters.VFT_DIAL_VALUE_INDICATOR).clone(v, true));
			}
			
			clone.annotations = new LinkedList<DialTextAnnotation>();
			for (DialTextAnnotation v : annotations) {
				clone.annotations.add((DialTextAnnotation) new DefaultFormatConverter(DialTextAnnotation.class,
						ChartConverters.VFT_DIAL_TEXT_ANNOTATION).clone(v, true));
			}
			
			clone.ranges = new LinkedList<StandardDialRange>();
			for (StandardDialRange v : ranges) {
				clone.ranges.add((StandardDialRange) new DefaultFormatConverter(StandardDialRange.class, ChartConverters.VFT_RANGES).clone(v, true));
			}
			
			clone.datasets = new LinkedList<DefaultValueDataset>();
			for (DefaultValueDataset v : datasets) {
				clone.datasets.add((DefaultValueDataset) new DefaultFormatConverter(DefaultValueDataset.class,
						ChartConverters.VFT_VALUE_DATASET).clone(v, true));
			}
			
			// The view goes through GaugeView's own FORMAT rather than a ChartConverters format.
			clone.view = (GaugeView) new DefaultFormatConverter(GaugeView.class, GaugeView.FORMAT).clone(view, true);
			return clone;
		} catch (Exception ex) {
			// Converter failures of any kind are wrapped, keeping the original exception as the
			// cause.
			throw new IllegalStateException(ex.getMessage(), ex);
		}
		
	}
	
	/**
	 * Rebuilds the frame from its table form; a subclass storing a layer that is not a
	 * StandardDialFrame must override this to avoid a ClassCastException.
	 */
	protected void cloneFrame(WGauge clone) {
		
		clone.frame = (AbstractDialLayer) new DefaultFormatConverter(StandardDialFrame.class, ChartConverters.VFT_DIAL_FRAME)
				.clone((StandardDialFrame) frame, true)
		;
	}
	
	public GaugeView getView() {
		
		return view;
	}
	
	public void setView(GaugeView v) {
		
		Object old = view;
		view = v;
		firePropertyChange("view", old, v);
	}
}
