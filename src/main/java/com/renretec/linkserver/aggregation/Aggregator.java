/*
 * Turns one entity series definition into a list of aggregated time-series outcomes, one per
 * propagated series. processSeries resolves the series' context, which must be a ServerContext,
 * and builds one evaluator that all propagated series share. It then lets ServerAggregationHelper
 * split the series into propagated series, each paired with a default row, and passes each one to
 * processPropagatedSeries. That method fetches variable or event history, through the per-entity
 * soft-reference caches this instance holds, or fetches statistics, then groups the values into
 * periods and one overall total.
 */
package com.renretec.linkserver.aggregation;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.AggregatedDataItem;
import com.renretec.aggregate.common.util.Aggregation;
import com.renretec.aggregate.common.util.AggregationHelper;
import com.renretec.aggregate.common.util.EntitySeries;
import com.renretec.aggregate.common.util.Eternity;
import com.renretec.aggregate.common.util.Pair;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.dao.DaoException;

import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;

public class Aggregator {

    public static final String NORMAL_SERIES_NAME = "series";
    public static final String TOTALS_SERIES_NAME = "totals";

    /**
     * Raw variable history keyed by context and entity; the soft reference lets the garbage
     * collector drop an entry, so a lookup can find the key but get null and must fetch again.
     */
    Map<EntityReference, SoftReference<List<Pair<Date, DataTable>>>> variableHistoryCache = new HashMap<EntityReference, SoftReference<List<Pair<Date, DataTable>>>>();
    /**
     * Event history cache; only fetchEventHistory reads and fills it, since the map is handed to
     * it.
     */
    Map<EntityReference, SoftReference<List<Event>>> eventHistoryCache = new HashMap<EntityReference, SoftReference<List<Event>>>();

    /**
     * startTime is taken once here and passed down, so each performance log reports time since
     * this call began, not since its own series began.
     */
    public List<SeriesAggregationOutcome> processSeries(EntitySeries es, int grouping, Date startDate, Date endDate, boolean includeHistory, ServerContextManager cm, CallerController caller) throws ContextException, SyntaxErrorException, EvaluationException, DaoException, InvocationTargetException, IllegalAccessException, InstantiationException, NoSuchMethodException {
        long startTime = System.currentTimeMillis();

        Context context = cm.get(es.getContext(), caller);

        // A missing context fails the whole call with the localized message followed by the
        // context path.
        if (context == null) {
            throw new ContextException(Cres.get().getString("conNotAvail") + es.getContext());
        }

        if (!(context instanceof ServerContext)) {
            throw new UnsupportedOperationException();
        }

        ServerContext sc = (ServerContext) context;

        // The evaluator is shared; processPropagatedSeries resets its default row per series, so
        // series must be handled one after another.
        Evaluator evaluator = AggregationHelper.createTimeSeriesEvaluator(cm, context, caller, null);

        // Null when the expression holds no statistics reference, which later means no statistics
        // channel is used.
        Reference statisticsReference = ServerAggregationHelper.findStatisticsReference(new Expression(es.getExpression()));
        Map<EntitySeries, Integer> seriesList = ServerAggregationHelper.propagateSeries(es.getEntityType(), es, cm, sc, statisticsReference, evaluator, caller);
        List<SeriesAggregationOutcome> res = new LinkedList<SeriesAggregationOutcome>();

        for (Map.Entry<EntitySeries, Integer> seriesEntry : seriesList.entrySet()) {
            try {
                SeriesAggregationOutcome outcome = processPropagatedSeries(seriesEntry.getKey(), seriesEntry.getValue(), grouping, startDate, endDate, includeHistory, startTime, sc, evaluator, cm, caller, statisticsReference);
                outcome.setOriginalSeriesName(es.getName());
                res.add(outcome);
            } catch (Exception e) {
                Log.CORE.warn("Error while processing series [" + seriesEntry.getKey() + "]: " + e.getMessage(), e);
            }
        }
        return res;
    }

    /**
     * Fills the outcome's metadata first; data and total are set only when includeHistory is true.
     */
    private SeriesAggregationOutcome processPropagatedSeries(EntitySeries ps, Integer defaultRow, int grouping, Date startDate, Date endDate, boolean includeHistory, long startTime, ServerContext context, Evaluator evaluator, ServerContextManager cm, CallerController caller, Reference statisticsRef) throws SyntaxErrorException, EvaluationException, DaoException, ContextException, InvocationTargetException, IllegalAccessException, InstantiationException, NoSuchMethodException {
        long fetchStartTime = System.currentTimeMillis();

        Expression expression = new Expression(ps.getExpression());
        Expression dateExpression = StringUtils.isEmpty(ps.getDateExpression()) ? null : new Expression(ps.getDateExpression());

        // Must run before any evaluation below, because the evaluator still holds the previous
        // series' default row.
        evaluator.getDefaultResolver().setDefaultRow(defaultRow);

        SeriesAggregationOutcome outcome = new SeriesAggregationOutcome();
        outcome.setProparagedSeriesName(ps.getName());
        outcome.setUpdatesExpression(expression.toString());
        // Row 3 gives the key "3"; a null row gives a null key.
        outcome.setUpdatesKey(defaultRow != null ? String.valueOf(defaultRow) : null);
        outcome.setDefaultRow(defaultRow);
        outcome.setEvaluator(evaluator);

        String channelName = null;
        if (statisticsRef != null) {
            // A reference whose entity type is 2 names the channel by its entity, any other by its
            // field; modifyOutcomeExpression gets both the channel and that choice.
            boolean useSpecificKey = statisticsRef.getEntityType() == 2;
            channelName = useSpecificKey ? statisticsRef.getEntity() : statisticsRef.getField();
            ServerAggregationHelper.modifyOutcomeExpression(ps, defaultRow, context, evaluator, outcome, statisticsRef, useSpecificKey, channelName, caller);
        }

        List<Pair<Date, Number>> source;

        if (includeHistory) {
            // Only entity types 1 and 4 are handled; any other type throws and, through
            // processSeries, drops this series.
            switch (ps.getEntityType()) {
                // variable
                case 1:
                    EntityReference entityRef = new EntityReference(ps.getContext(), ps.getEntity());
                    // When the key exists but the soft reference was cleared, rawHistory is null
                    // and the fetch branch below runs.
                    List<Pair<Date, DataTable>> rawHistory = variableHistoryCache.containsKey(entityRef) ? variableHistoryCache.get(entityRef).get() : null;

                    // Cached history is re-evaluated with this series' expression, limits and
                    // type; on a miss the helper fetches for the date range and receives the cache
                    // to store into.
                    if (channelName == null) {
                        source = rawHistory != null ? ServerAggregationHelper.processRawVariableHistory(rawHistory, expression, dateExpression, evaluator, ps.getType(), ps.getOutOfRangeValuesHandling(), ps.getMinValue(), ps.getMaxValue()) : ServerAggregationHelper.fetchRawVariableHistory(cm, caller, variableHistoryCache, entityRef, expression, dateExpression, evaluator, startDate, endDate, ps.getType(), ps.getOutOfRangeValuesHandling(), ps.getMinValue(), ps.getMaxValue());
                    } else {
                        // With a statistics channel, values come from statistics instead of raw
                        // history, and endDate is not passed.
                        source = ServerAggregationHelper.fetchStatistics(ps, grouping, startDate, context, evaluator, expression, outcome, channelName, caller);
                    }
                    break;

                // event
                case 4:
                    source = ServerAggregationHelper.fetchEventHistory(cm, caller, eventHistoryCache, ps.getContext(), ps.getEntity(), expression, dateExpression, startDate, endDate, evaluator, ps.getType(), ps.getOutOfRangeValuesHandling(), ps.getMinValue(), ps.getMaxValue());
                    break;

                default:
                    throw new ContextException("Unknown entity type: " + ps.getEntityType());
            }

            long fetchEndTime = System.currentTimeMillis();

            // The main series groups points per period; the totals series puts every point into
            // the single Eternity period.
            TimeSeries mainSeries = new TimeSeries(NORMAL_SERIES_NAME);
            TimeSeries totalsSeries = new TimeSeries(TOTALS_SERIES_NAME);

            for (Pair<Date, Number> pair : source) {
                RegularTimePeriod period = AggregationHelper.getRegularTimePeriod(pair.getFirst(), grouping, ps.getTimeZone());
                boolean valuableOnly = ps.getShowDetails() == 2;
                // COUNT counts every point of the history, also one without a value
                Number value = pair.getSecond() == null && ps.getAggregation() == Aggregation.COUNT && !valuableOnly ? Integer.valueOf(0) : pair.getSecond();
                // Example: with COUNT and showDetails not 2, a point at 10:05 with no value
                // becomes 0 and is added both to its period in mainSeries and to the one totals
                // item.
                AggregationHelper.addValueToTimeSeries(mainSeries, period, pair.getFirst(), value, ps.getAggregation(), false, valuableOnly);
                AggregationHelper.addValueToTimeSeries(totalsSeries, Eternity.INSTANCE, pair.getFirst(), value, ps.getAggregation(), false, valuableOnly);
            }

            outcome.setData(mainSeries);
            // An empty source leaves totalsSeries without items, so the total is null instead of a
            // summary of item 0.
            outcome.setTotal(totalsSeries.getItemCount() > 0 ? (Number) ServerAggregationHelper.getSummaryForItem(ps, (AggregatedDataItem) totalsSeries.getDataItem(0)) : null);

            // The total time is measured from processSeries' startTime, and the fetch time only
            // covers this series.
            Log.PERFORMANCE.debug("Processed " + source.size() + " events (" + mainSeries.getItemCount() + " items)" + " for data series '" + ps + "' in " + (System.currentTimeMillis() - startTime) + " ms, fetched " + "in " + (fetchEndTime - fetchStartTime) + " ms");
        }
        return outcome;
    }

}
