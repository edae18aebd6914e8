/*
 * Runs the inherited chart-context tests for WPolarChart, with its own export-and-import test.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.widget.WidgetExport;

import org.junit.Test;

public class TestWPolarChartContext extends WBaseChartContextTestCase {

	@Override
	protected Class<? extends WBaseChart> chartClass() {
		return WPolarChart.class;
	}

	@Test
	@Override
	public void canExportAndImport() throws Throwable {
		String exportedXML = WidgetExport.exportToXML(context.getWidget());

		// Fails if the imported widget has fewer than two components or if the second one is not a
		// WBaseChart.
		WBaseChart actual = (WBaseChart) WidgetExport.importWidget(exportedXML).getFullComponentList().get(1);
	}

}
