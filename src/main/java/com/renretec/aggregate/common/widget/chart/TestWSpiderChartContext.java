/*
 * Runs the inherited chart-context tests for WSpiderChart after setUp sets a black base series
 * paint, and a head percent and axis label gap of 1.
 */
package com.renretec.aggregate.common.widget.chart;

import java.awt.Color;

public class TestWSpiderChartContext extends WBaseChartContextTestCase {

	@Override
	protected Class<? extends WBaseChart> chartClass() {
		return WSpiderChart.class;
	}

	@Override
	public void setUp() {
		WSpiderChart spiderChart = (WSpiderChart) context.getComponent();

		spiderChart.setBaseSeriesPaint(Color.black);
		spiderChart.setHeadPercent(1);
		spiderChart.setAxisLabelGap(1);
	}

}
