/*
 * Builds the default arc-shaped dial gauge: an ArcDialFrame, one scale, one pin pointer, a
 * gradient background and a single dataset holding 35. The frame is exposed as the arcFrame
 * property, which fires a property change. cloneFrame copies it through the VFT_ARC_FRAME format
 * that WArcGaugeContext also uses.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.converter.DefaultFormatConverter;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.LinearGradientPaint;

import org.jfree.chart.plot.dial.AbstractDialLayer;
import org.jfree.chart.plot.dial.ArcDialFrame;
import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.ui.GradientPaintTransformType;
import org.jfree.ui.StandardGradientPaintTransformer;

public class WArcGauge extends WGauge {

	public static final String V_ARC_FRAME = "arcFrame";

	public WArcGauge(String name) {
		super(name, "arcGauge", WArcGaugeContext.class, Cres.get().getString("wArcGauge"), "gb_component_arcgauge", "ls_widgets_arc_gauge");

		view.setX(0.25f);
		view.setWidth(0.5f);
		view.setHeight(0.3f);
		
		// Frame starts at 60 degrees and extends 60, covering 60 to 120 degrees, between radii 0.6
		// and 0.9.
		ArcDialFrame dialFrame = new ArcDialFrame(60, 60);
		dialFrame.setInnerRadius(0.6);
		dialFrame.setOuterRadius(0.9);
		dialFrame.setForegroundPaint(Color.darkGray);
		dialFrame.setStroke(new BasicStroke(3));
		frame = dialFrame;

		// Scale 0 to 100 starts at 115 degrees with extent -50, so it runs clockwise to 65
		// degrees, inside the frame's 60 to 120; the major increment of 10 is replaced by 25
		// below, giving ticks at 0, 25, 50, 75 and 100.
		StandardDialScale scale = new StandardDialScale(0, 100, 115, -50, 10, 4);
		scale.setTickRadius(0.88);
		scale.setTickLabelOffset(0.07);
		scale.setMajorTickIncrement(25.0);
		scale.setTickLabelFont(new Font("Dialog", Font.PLAIN, 9));
		scales.put(0, scale);

		DialPointer needle = new DialPointer.Pin();

		needle.setRadius(0.82);
		pinPointers.add((DialPointer.Pin) needle);
		
		setWidth(200);
		setHeight(150);
		
		
        gaugeBackground = new DialBackground(new LinearGradientPaint(0, 0, 0, 100, new float[] {0f, 1f}, new Color[] {new Color(255, 255, 255), new Color(170, 170, 220)}));
        gaugeBackground.setGradientPaintTransformer(new StandardGradientPaintTransformer(GradientPaintTransformType.VERTICAL));
        // Initial value 35 places the pin at 115 - 50 × 0.35 = 97.5 degrees.
        datasets.add(new DefaultValueDataset(35));
	}

    @Override
    protected void cloneFrame(WGauge clone) {
        // Instead of assigning the frame, it is copied through the same VFT_ARC_FRAME format that
        // the arcFrame variable uses.
        clone.frame = (AbstractDialLayer) new DefaultFormatConverter(ArcDialFrame.class, ChartConverters.VFT_ARC_FRAME).clone((ArcDialFrame) frame, true);
    }		
	
	public ArcDialFrame getArcFrame() {
		return (ArcDialFrame) frame;
	}

	public void setArcFrame(ArcDialFrame frame) {
		Object old = this.frame;
		this.frame = frame;
		firePropertyChange(V_ARC_FRAME, old, frame);
	}

}
