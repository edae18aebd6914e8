/*
 * Adds trend settings to the child XY charts of a mixed XY chart. The static block builds a source
 * format with an extra trending choice plus one format and one variable definition per trend
 * setting, and binds each setting's enabled state to the chosen source or trend type.
 * editAcceptedChildVariables installs that source format and the shared definitions on each child
 * context. SourcePlotGetter builds, on each read, the list of sibling charts a trend can take its
 * data from: every sibling except the chart itself and charts that are trends.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WComponent;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;

public class WMixedXYChartContext extends WAbstractMixedChartContext<WMixedXYChart>
{
	/**
	 * Group name under which every trend variable below is shown.
	 */
	public static final String GROUP_TRENDING = ContextUtils.createGroup("default", Res.get().getString(
			"chTrending"));
	
	/**
	 * Source format used in place of the plain XY one; the static block adds the trending choice
	 * and its bindings to this clone.
	 */
	public static final TableFormat VFT_SOURCE = WXYItemRendererContext.VFT_SOURCE.clone();
	public static final TableFormat VFT_TRENDING_TYPE;
	
	public static final TableFormat VFT_PLOT_ID;
	public static final TableFormat VFT_POINT_COUNT;
	public static final TableFormat VFT_PERCENTILE;
	public static final TableFormat VFT_PERIOD;
	public static final TableFormat VFT_SKIP_PERIOD;
	public static final TableFormat VFT_SERIES_NAMES;
	
	/**
	 * These definitions are static, so one instance of each is added to every child context.
	 */
	public static VariableDefinition SOURCE_DATA_PLOT_ID_VD;
	public static VariableDefinition TRENDING_TYPE_VD;
	public static VariableDefinition POINT_COUNT_VD;
	public static VariableDefinition PERIOD_VD;
	public static VariableDefinition SKIP_PERIOD_VD;
	public static VariableDefinition PERCENTILE;
	public static VariableDefinition SERIES_NAMES_VD;
	
	static
	{
		String bind = "{source} == 3";
		// Source value 3 is the trending choice; the two bindings strings below compare against
		// it.
		VFT_SOURCE.getField("source").addSelectionValue(3, Cres.get().getString("wTrending"));
		// With source 3 the seven trend fields are enabled; any other source enables the domain
		// and range axis index fields instead.
		VFT_SOURCE.addBinding("sourceDataPlotID$#enabled", bind);
		VFT_SOURCE.addBinding("trendingType$#enabled", bind);
		VFT_SOURCE.addBinding("period$#enabled", bind);
		VFT_SOURCE.addBinding("skipPeriod$#enabled", bind);
		VFT_SOURCE.addBinding("pointCount$#enabled", bind);
		VFT_SOURCE.addBinding("percentile$#enabled", bind);
		VFT_SOURCE.addBinding("seriesNames$#enabled", bind);
		
		bind = "{source} != 3";
		VFT_SOURCE.addBinding("domainAxisIndex$#enabled", bind);
		VFT_SOURCE.addBinding("rangeAxisIndex$#enabled", bind);
		
		// Trend types: 0 linear, 1 exponential, 2 moving average, 3 percentile.
		VFT_TRENDING_TYPE = new TableFormat(1, 1, "<trendingType><I>");
		FieldFormat<Integer> ff = VFT_TRENDING_TYPE.getField(0);
		ff.addSelectionValue(0, Res.get().getString("chLinear"));
		ff.addSelectionValue(1, Res.get().getString("chExponential"));
		ff.addSelectionValue(2, Res.get().getString("chMovingAverage"));
		ff.addSelectionValue(3, Res.get().getString("chPercentile"));
		
		String binding1 = "{trendingType} == 2";
		String binding2 = "{trendingType} != 2";
		String binding3 = "{trendingType} == 3";
		// For example, trendingType 2 enables period and skipPeriod and disables pointCount;
		// trendingType 3 enables percentile and pointCount; types 0 and 1 enable only pointCount.
		VFT_TRENDING_TYPE.addBinding("period$#enabled", binding1);
		VFT_TRENDING_TYPE.addBinding("skipPeriod$#enabled", binding1);
		VFT_TRENDING_TYPE.addBinding("pointCount$#enabled", binding2);
		VFT_TRENDING_TYPE.addBinding("percentile$#enabled", binding3);
		
		VFT_PLOT_ID = new TableFormat(1, 1, "<sourceDataPlotID><S>");
		VFT_POINT_COUNT = new TableFormat(1, 1, "<pointCount><I><V=<L=0 2147483647>>");
		VFT_PERCENTILE = new TableFormat(1, 1, "<percentile><F><A=95><V=<L=0 100>>");
		// Period's lower bound in its descriptor is above zero, while skipPeriod's starts at zero.
		VFT_PERIOD = new TableFormat(1, 1, "<period><F><V=<L=1.4E-45 3.4028235E38>>");
		VFT_SKIP_PERIOD = new TableFormat(1, 1, "<skipPeriod><F><V=<L=0 3.4028235E38>>");
		String registerName = Cres.get().getString("name");
		// seriesNames is a list of strings built by createListFormat from a single-field format.
		VFT_SERIES_NAMES = createListFormat(new TableFormat(1, 1, "<seriesNames><S><D=" + registerName + ">"));
		
		// Extendable selection values let the field carry plot IDs beyond the suggestions that
		// SourcePlotGetter adds.
		VFT_PLOT_ID.getField("sourceDataPlotID").setExtendableSelectionValues(true);
		// The listed counts are only suggestions; because the values are extendable, other whole
		// numbers can be entered. 0 is labelled as the same count as the series.
		VFT_POINT_COUNT.getField("pointCount").setExtendableSelectionValues(true)
				.addSelectionValue(0, Res.get().getString("chZeroSameAsSeries"))
				.addSelectionValue(2, "2")
				.addSelectionValue(3, "3")
				.addSelectionValue(5, "5")
				.addSelectionValue(10, "10")
				.addSelectionValue(100, "100");
		
		SOURCE_DATA_PLOT_ID_VD = new VariableDefinition("sourceDataPlotID", VFT_PLOT_ID, true, true, Res.get().getString("chSourceDataChartID"),
				GROUP_TRENDING);
		

		TRENDING_TYPE_VD = new VariableDefinition("trendingType", VFT_TRENDING_TYPE, true, true, Res.get().getString("chTrendingType"),
				GROUP_TRENDING);

		POINT_COUNT_VD = new VariableDefinition("pointCount", VFT_POINT_COUNT, true, true, Res.get().getString("chPointCount"),
				GROUP_TRENDING);

		PERIOD_VD = new VariableDefinition("period", VFT_PERIOD, true, true, Res.get().getString("chPeriod"),
				GROUP_TRENDING);

		SKIP_PERIOD_VD = new VariableDefinition("skipPeriod", VFT_SKIP_PERIOD, true, true, Res.get().getString("chSkipPeriod"),
				GROUP_TRENDING);

		PERCENTILE = new VariableDefinition("percentile", VFT_PERCENTILE, true, true, Res.get().getString("chPercentile"),
				GROUP_TRENDING);
		
		SERIES_NAMES_VD = new VariableDefinition("seriesNames", VFT_SERIES_NAMES, true, true,
				Res.get().getString("chSeriesNames"), GROUP_TRENDING);
		// The value class is set to String even though the format is a list.
		SERIES_NAMES_VD.setValueClass(String.class);
		
		// Only the plot ID definition gets a custom getter, so its selection values are rebuilt on
		// each read.
		SOURCE_DATA_PLOT_ID_VD.setGetter(new SourcePlotGetter());
	}
	
	public WMixedXYChartContext(WMixedXYChart component, WidgetTemplate widget)
	{
		super(component, widget);
	}
	
	@Override
	protected void addSharedProperties()
	{
		// The base shared properties go first, then the XY plot properties, then the crosshair
		// accessors.
		super.addSharedProperties();
		WXYItemRendererContext.addPlotProperties(this);
		setCrosshairAccessors();
	}
	
	@Override
	public void editAcceptedChildVariables(WComponentContext child)
	{
		super.editAcceptedChildVariables(child);
		// A child without a source variable keeps no source format change, but still receives all
		// the trend definitions below.
		VariableDefinition sourceVD = child.getVariableDefinition("source");
		if (sourceVD != null)
			sourceVD.setFormat(VFT_SOURCE);
		
		child.addVariableDefinition(SOURCE_DATA_PLOT_ID_VD);
		child.addVariableDefinition(TRENDING_TYPE_VD);
		child.addVariableDefinition(POINT_COUNT_VD);
		child.addVariableDefinition(PERIOD_VD);
		child.addVariableDefinition(SKIP_PERIOD_VD);
		child.addVariableDefinition(PERCENTILE);
		child.addVariableDefinition(SERIES_NAMES_VD);
	}
	
	/**
	 * Reads sourceDataPlotID for one child chart and returns it in a format whose selection values
	 * list the usable sibling charts.
	 */
	private static class SourcePlotGetter implements VariableGetter
	{
		
		@Override
		public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
		{
			// A new clone on each call, so the sibling names are added to the clone instead of the
			// shared VFT_PLOT_ID.
			TableFormat formatWithSelectionValues = VFT_PLOT_ID.clone();
			WComponentContext componentContext = (WComponentContext)con;
			WXYItemRendererChart xyChart = (WXYItemRendererChart)componentContext.getComponent();
			// Every sibling in the parent container must be a WXYItemRendererChart, since each one
			// is cast below.
			for (WComponent c : componentContext.getParentContainer().getChildren())
			{
				boolean notMyself = c != xyChart;
				boolean notTrendingChart = !((WXYItemRendererChart)c).isTrend();
				// Example: with siblings A (this chart), B (a trend) and C, the selection holds
				// only C, with its name used as both value and label.
				if (notMyself && notTrendingChart)
				{
					String siblingName = c.getName();
					formatWithSelectionValues.getField("sourceDataPlotID").addSelectionValue(siblingName, siblingName);
				}
			}
			// One record holding the chart's current source plot ID, wrapped into a table with the
			// widened format.
			return new DataRecord(formatWithSelectionValues, xyChart.getSourceDataPlotID()).wrap();
		}
	}
}
