/*
 * Runs the inherited chart-context tests for WPieChart after setUp gives its pie-specific
 * properties fixed values: zero gaps, widths and arc angle, an orange label shadow, an empty
 * section-paint map and zero insets.
 */
package com.renretec.aggregate.common.widget.chart;

import java.awt.Color;
import java.util.LinkedHashMap;

import org.jfree.ui.RectangleInsets;

public class TestWPieChartContext extends WBaseChartContextTestCase {

	@Override
	protected Class<? extends WBaseChart> chartClass() {
		return WPieChart.class;
	}

	@Override
	public void setUp() {
		WPieChart chart = (WPieChart) context.getComponent();

		chart.setInteriorGap(0);
		chart.setLabelGap(0);
		chart.setLabelLinkMargin(0);
		chart.setMinimumArcAngleToDraw(0);
		chart.setMaximumLabelWidth(0);
		chart.setLabelShadowPaint(Color.orange);
		chart.setSectionPaints(new LinkedHashMap<>(0));
		chart.setSimpleLabelOffset(new RectangleInsets(0, 0, 0, 0));
	}

}
