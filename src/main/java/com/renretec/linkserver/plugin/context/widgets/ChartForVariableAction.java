/*
 * Creates a chart widget for a variable after the user picks one of three kinds: recent values, a
 * date range, or usage read from a statistics channel. A null widget from any path means a
 * cancelled dialog or an unusable format, and the action returns quietly. Otherwise the widget is
 * registered for the calling user and the action redirects to its launch action. Usage charts also
 * make sure their statistics channel and a shared period selector widget exist.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionHelper;
import com.renretec.linkserver.action.VariableRelatedAction;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.statistics.ChannelProperties;
import com.renretec.linkserver.statistics.ContextStatistics;

import java.util.LinkedHashMap;
import java.util.Map;

import org.rrd4j.DsType;

public class ChartForVariableAction extends VariableRelatedAction {

	private static final int TYPE_LAST_VALUES = 0;
	private static final int TYPE_DATE_RANGE = 1;
	private static final int TYPE_USAGE = 2;

	@Override
	protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field,
		ServerActionInput parameters) throws ContextException {
		// A LinkedHashMap keeps the options in insertion order, so the dialog lists them as
		// declared; TYPE_LAST_VALUES is preselected, and a null choice means the dialog was
		// cancelled.
		Map<Integer, String> options = new LinkedHashMap<Integer, String>();
		options.put(TYPE_LAST_VALUES, Lsres.get().getString("chartLastValues"));
		options.put(TYPE_DATE_RANGE, Lsres.get().getString("chartDateRange"));
		options.put(TYPE_USAGE, Lsres.get().getString("chartVariableUsage"));

		Integer type = ServerActionHelper.selectOption(Cres.get().getString("type"), options, TYPE_LAST_VALUES, getProcessor());

		if (type == null) {
			return;
		}

		Widget widget;

		// The two history kinds differ only in the time range given to the builder; any other key,
		// here only TYPE_USAGE, builds a usage chart.
		if (type == TYPE_LAST_VALUES) {
			widget = createHistoryChart(con, vd, TimeSeriesChartBuilder.TimeRange.LAST_VALUES);
		} else if (type == TYPE_DATE_RANGE) {
			widget = createHistoryChart(con, vd, TimeSeriesChartBuilder.TimeRange.DATE_RANGE);
		} else {
			widget = createUsageChart(con, vd);
		}

		if (widget == null) {
			return;
		}

		final WidgetContext widgetContext = WidgetManager.get().create(getCallerController().getUsername(), widget);

		// A null context leaves nothing to launch, so the action ends without redirecting.
		if (widgetContext == null) {
			return;
		}

		final String launchActionName = widgetContext.getLaunchActionName();
		final ActionDefinition ad = con.getActionDefinition(launchActionName);
		redirect(con, ad, parameters);
	}

	/**
	 * Returns null when no format can be found for the variable or when the user cancels either
	 * dialog; the widget name is made unique among the calling user's widgets.
	 */
	protected Widget createHistoryChart(ServerContext con, VariableDefinition vd,
		TimeSeriesChartBuilder.TimeRange timeRange) throws ContextException {
		String name = WidgetManager.get().getWidgetsContext(getCallerController().getUsername())
				.generateChildName(StringUtils.makeName(vd.getName(), 48));
		String description = StringUtils.makeName(vd.toString() + " " + Lsres.get().getString("widChart"), 100);

		TableFormat variableFormat = variableFormat(con, vd);

		if (variableFormat == null) {
			Log.WIDGETS.warn("Cannot build chart for variable with empty format: " + vd.toDetailedString());
			return null;
		}

		int[] timeUnits = {1, 2, 3, 4, 5, 6, 8};

		TimeSeriesChartBuilder builder = new TimeSeriesChartBuilder(con, 1, 3, 1, timeUnits);
		builder.setTimeRange(timeRange);

		if (!builder.getBaseOptions(getProcessor(), Lsres.get().getString("widChartOptions"))) {
			return null;
		}

		builder.buildChart();

		if (!builder.initDataSeries(getProcessor(), 1, vd.getName(), variableFormat)) {
			return null;
		}

		builder.buildTemplate();

		final Widget widget = builder.buildWidget(name, description);

		return widget;
	}

	/**
	 * Names the widget after the variable's statistics channel rather than the variable itself.
	 * The channel and the period selector are set up only after a widget has been built, so
	 * cancelling the options dialog leaves neither behind.
	 */
	protected Widget createUsageChart(ServerContext con, VariableDefinition vd) throws ContextException {
		String username = getCallerController().getUsername();
		String name = WidgetManager.get().getWidgetsContext(username).generateChildName(StringUtils.makeName(
				VariableUsageChartBuilder.buildChannelName(vd), 48));
		String description = StringUtils.makeName(vd.toString() + " " + Lsres.get().getString("widChartUsage"),
				100);

		VariableUsageChartBuilder builder = new VariableUsageChartBuilder(con, vd, 2, 4, 4);

		if (!builder.getBaseOptions(getProcessor(), Lsres.get().getString("widChartOptions"))) {
			return null;
		}

		builder.buildChart();

		builder.buildTemplate();

		final Widget widget = builder.buildWidget(name, description);

		ensureStatisticsChannelExists(con, vd, builder.getChannelName());
		ensurePeriodSelectorExists(username);

		return widget;
	}

	/**
	 * Builds the period selector only when the repository reports none for this user, so repeated
	 * usage charts share one.
	 */
	protected void ensurePeriodSelectorExists(String username) {
		final RepositoryManager rm = RepositoryManager.get();
		final PeriodSelectorWidgetBuilder ps = new PeriodSelectorWidgetBuilder(ContextUtils.widgetsContextPath("%"));

		if (!rm.exists(ps, username)) {
			rm.build(ps, username);
		}
	}

	/**
	 * Falls back from the declared format to the format of the variable's current value; a failed
	 * read is ignored, leaving null for the caller to log.
	 */
	private TableFormat variableFormat(ServerContext con, VariableDefinition vd) {
		TableFormat variableFormat = vd.getFormat();
		if (variableFormat == null) {
			try {
				final DataTable variable = con.getVariable(vd.getName(), getCallerController());
				if (variable != null && variable.getFormat() != null) {
					variableFormat = variable.getFormat();
				}
			} catch (ContextException ignored) {
			}
		}
		return variableFormat;
	}

	/**
	 * Adds the channel only when none with this name exists, so earlier settings are kept; the
	 * context must be a BaseServerContext for the cast to succeed.
	 */
	protected void ensureStatisticsChannelExists(ServerContext con, VariableDefinition vd, String channelName) {
		BaseServerContext bsc = (BaseServerContext) con;

		ContextStatistics stats = bsc.getContextStatistics();

		if (stats.getStatisticsChannel(channelName) == null) {
			ChannelProperties properties = new ChannelProperties("{value}");
			properties.setNullValuesProcessing(1);
			properties.setOutOfRangeValuesHandling(1);
			properties.setMinValue(0d);
			properties.setMaxValue(1000000000d);
			// DERIVE is the RRD4J type that stores the rate of change between samples, not the raw
			// value.
			properties.setType(DsType.DERIVE.toString());

			properties.setAverage(true);
			properties.setMinimum(false);
			properties.setMaximum(false);
			properties.setTotal(true);
			properties.setFirst(false);
			properties.setLast(false);

			// Retention spans in milliseconds: 100 × 3600 × 1000 = 360,000,000 ms, or 100 hours,
			// of minutely data, and 8808 hours, which is 367 days, of hourly data.
			properties.setMinutelyStats(100L * 3600L * 1000L);
			properties.setHourlyStats(8808L * 3600L * 1000L);

			// One-minute step; an XFF of 0.999 lets a consolidated point be computed unless more
			// than 99.9% of its samples are unknown.
			properties.setStep(60L * 1000L);
			properties.setHeartbeat(0L);
			properties.setXff(0.999f);

			stats.addStatisticsChannel(channelName, vd.getName(), properties);
		}
	}
}
