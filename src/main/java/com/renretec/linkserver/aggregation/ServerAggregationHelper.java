/*
 * Turns variable histories, stored events and statistics channels into dated number lists. It also
 * splits a propagated series into one clone per row of its variable and builds the aggregation
 * outcome of each series. In getPropagatedSeriesAndAggregationOutcomesWithoutHistory,
 * propagateSeries puts the variable's table on the evaluator as default table and resolves the
 * names. getAggregationOutcomeWithoutHistory then sets the default row and, for a statistics
 * reference, has modifyOutcomeExpression fill in the channel, key and value expression. All
 * outcomes of one call share a single evaluator, so fetchStatistics puts the outcome's row back
 * before it evaluates. The remaining methods map aggregation codes to field types and values and
 * copy a chart TimeSeries into a data table.
 */
package com.renretec.linkserver.aggregation;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.AggregatedDataItem;
import com.renretec.aggregate.common.util.AggregationHelper;
import com.renretec.aggregate.common.util.ChangeProcessor;
import com.renretec.aggregate.common.widget.chart.util.ChartHelper;
import com.renretec.aggregate.common.util.EntitySeries;
import com.renretec.aggregate.common.util.ExtendedNumber;
import com.renretec.aggregate.common.util.Pair;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.statistics.ChannelProperties;
import com.renretec.linkserver.statistics.ContextStatistics;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jfree.data.time.TimeSeries;

public class ServerAggregationHelper {

    public static final String NORMAL_SERIES_NAME = "series";
    public static final String TOTALS_SERIES_NAME = "totals";
    
    /**
     * Same as the full overload, with null passed as toDate in the parameters of the
     * rawStatisticsSpecific call.
     */
    public static List<Pair<Date, Number>> fetchStatistics(EntitySeries series, int grouping, Date fromDate, ServerContext context, Evaluator evaluator, Expression expression, SeriesAggregationOutcome outcome, String channelName, CallerController caller) throws ContextException {
        return fetchStatistics(series, grouping, fromDate, null, context, evaluator, expression, outcome, channelName, caller);
    }

    /**
     * Reads a variable's history between the dates (open ends if null), keeps it in the cache for
     * further series of the same variable and turns it into numbers as processRawVariableHistory
     * does.
     */
    public static List<Pair<Date, Number>> fetchRawVariableHistory(ServerContextManager cm, CallerController caller, Map<EntityReference, SoftReference<List<Pair<Date, DataTable>>>> cache, EntityReference entityRef,
            Expression expression, Expression dateExpression, Evaluator evaluator, Date startDate, Date endDate, int changeType, int outOfRangeValuesHandling, Double minValue, Double maxValue) throws ContextException, SyntaxErrorException, EvaluationException {
        // The cache is not consulted here: the history is read anew on every call, and the put
        // below replaces any earlier entry for the reference.
        List<Pair<Date, DataTable>> rawHistory = new LinkedList<>();
        RawVariableHistoryIterator iterator = new RawVariableHistoryIterator(cm, caller, entityRef, startDate, endDate);
        while (iterator.hasNext()) {
            rawHistory.add(iterator.next());
        }

        // A soft reference lets the garbage collector free the list under memory pressure;
        // fetchEventHistory treats a cleared reference as a miss in the same kind of cache.
        cache.put(entityRef, new SoftReference<List<Pair<Date, DataTable>>>(rawHistory));

        return processRawVariableHistory(rawHistory, expression, dateExpression, evaluator, changeType, outOfRangeValuesHandling, minValue, maxValue);
    }

    /**
     * Evaluates the expression (and the date expression, if any) on each value of the history in
     * time order. The numbers pass the out-of-range handling and then the change processing of the
     * series type (gauge, counter, derive or absolute); values dropped by either become null.
     */
    public static List<Pair<Date, Number>> processRawVariableHistory(List<Pair<Date, DataTable>> rawHistory, Expression expression, Expression dateExpression, Evaluator evaluator, int changeType,
            int outOfRangeValuesHandling, Double minValue, Double maxValue) throws SyntaxErrorException, EvaluationException {
        List<Pair<Date, Number>> res = new LinkedList<>();
        // A new processor for each call, so whatever it keeps from point to point does not carry
        // over from another series.
        ChangeProcessor changeProcessor = new ChangeProcessor(changeType);

        for (Pair<Date, DataTable> item : rawHistory) {
            // A point without a table is dropped entirely, unlike a point whose value is null,
            // which stays in the list with a null number.
            if (item.getSecond() == null) {
                continue;
            }
            Date date = AggregationHelper.getTimeSeriesDate(evaluator, dateExpression, item.getFirst(), item.getSecond());
            Number value = AggregationHelper.getTimeSeriesValue(evaluator, expression, date, item.getSecond());
            addProcessedValue(res, changeProcessor, date, value, outOfRangeValuesHandling, minValue, maxValue);
        }

        return res;
    }

    /**
     * Numbers from the data of an event's stored instances between the dates, in time order; the
     * instances are cached for further series of the same event.
     */
    public static List<Pair<Date, Number>> fetchEventHistory(ServerContextManager cm, CallerController caller, Map<EntityReference, SoftReference<List<Event>>> cache, String context, String event,
            Expression expression, Expression dateExpression, Date startDate, Date endDate, Evaluator evaluator, int changeType, int outOfRangeValuesHandling, Double minValue, Double maxValue)
            throws DaoException, SyntaxErrorException, EvaluationException {
        EntityReference entityRef = new EntityReference(context, event);
        // The key holds only context and event, so a cached list serves later calls whatever dates
        // they pass. A key whose soft reference was cleared gives null here and the events are
        // read again.
        List<Event> history = cache.containsKey(entityRef) ? cache.get(entityRef).get() : null;

        if (history == null) {
            history = new LinkedList<>();
            // Events come back ordered by the creationtime field, which gives the time order the
            // change processor works in.
            Iterator<Event> events = cm.getDaoFactory().getEventDao().getEvents((ContextManager) cm, caller, new EntityList(context, event), null, startDate, endDate, null, "creationtime", true);
            while (events.hasNext()) {
                history.add(events.next());
            }
            cache.put(entityRef, new SoftReference<List<Event>>(history));
        }

        List<Pair<Date, Number>> res = new LinkedList<>();
        ChangeProcessor changeProcessor = new ChangeProcessor(changeType);

        for (Event ev : history) {
            Date date = AggregationHelper.getTimeSeriesDate(evaluator, dateExpression, ev.getCreationtime(), ev.getData());
            Number value = AggregationHelper.getTimeSeriesValue(evaluator, expression, date, ev.getData());
            addProcessedValue(res, changeProcessor, date, value, outOfRangeValuesHandling, minValue, maxValue);
        }

        return res;
    }

    /**
     * A point whose value is missing, dropped by the out-of-range handling or not given by the
     * change processing stays in the list without a value, so its period and count show.
     */
    private static void addProcessedValue(List<Pair<Date, Number>> res, ChangeProcessor changeProcessor, Date date, Number value, int outOfRangeValuesHandling, Double minValue, Double maxValue) {
        // Example: value 150 with maxValue 100 and NORMALIZE gives 100, which then goes to the
        // change processor; with DISCARD it gives null, and the point is stored with a null
        // number. The date must be non-null, since its getTime() is passed on.
        Double checked = value != null ? handleOutOfRange(value.doubleValue(), outOfRangeValuesHandling, minValue, maxValue) : null;
        res.add(new Pair<Date, Number>(date, checked != null ? changeProcessor.process(date.getTime(), checked) : null));
    }

    /**
     * A value outside [minValue, maxValue] (open ends if null) is kept, dropped (null), taken as
     * zero or brought to the nearest limit, as the handling (ChannelProperties.DO_NOTHING, DISCARD,
     * TREAT_AS_ZERO or NORMALIZE) tells.
     */
    static Double handleOutOfRange(double value, int handling, Double minValue, Double maxValue) {
        // A null limit never counts as crossed, so with both limits null every value is returned
        // unchanged.
        boolean below = minValue != null && value < minValue;
        boolean above = maxValue != null && value > maxValue;
        if (!below && !above) {
            return value;
        }
        // Example with limits 0 and 100 and value -5: DISCARD gives null, TREAT_AS_ZERO gives 0,
        // NORMALIZE gives 0 (the lower limit). DO_NOTHING and any code not listed keep -5.
        switch (handling) {
            case ChannelProperties.DISCARD:
                return null;
            case ChannelProperties.TREAT_AS_ZERO:
                return 0d;
            case ChannelProperties.NORMALIZE:
                return below ? minValue : maxValue;
            default:
                return value;
        }
    }

    public static List<Pair<Date, Number>> fetchStatistics(EntitySeries series, int grouping, Date fromDate, Date toDate, ServerContext context, Evaluator evaluator, Expression expression, SeriesAggregationOutcome outcome, String channelName, CallerController caller) throws ContextException {
        
        // The statistics function returns dates of its own, so a per-point date expression cannot
        // be applied and is rejected up front.
        if (series.getDateExpression() != null && series.getDateExpression().length() > 0) {
            throw new ContextException("Date expression is not compatible with statistics");
        }
        
        DataRecord params = new DataRecord(BaseServerContext.FIFT_RAW_STATISTICS_SPECIFIC);        
        params.setValue("channel", channelName);
        // The key was set earlier by modifyOutcomeExpression, from the reference parameter or from
        // the default row.
        params.setValue("key", outcome.getUpdatesKey());
        params.setValue("fromDate", fromDate);
        params.setValue("toDate", toDate);
        params.setValue("grouping", grouping);
        params.setValue("aggregation", series.getAggregation());
        params.setValue("channelType", series.getType());
        
        DataTable rawStatistics = context.callFunction("rawStatisticsSpecific", caller, params.wrap());
        
        List<Pair<Date, Number>> statsResult = new LinkedList<>();
        // Field indices are looked up once and reused for every returned record.
        int dateIndex = rawStatistics.getFormat().getFieldIndex("date");
        int valueIndex = rawStatistics.getFormat().getFieldIndex("value");
        for (DataRecord rec : rawStatistics) {
            Date date = rec.getDate(dateIndex);
            Float value = rec.getFloat(valueIndex);
            statsResult.add(new Pair<Date, Number>(date, value));
        }

        try {
            // The outcome's evaluator is shared with the other series of the same propagation, so
            // the default row of this series is set again right before evaluating.
            outcome.getEvaluator().getDefaultResolver().setDefaultRow(outcome.getDefaultRow());
            return ContextStatistics.evaluateStatisticsExpression(expression, evaluator, statsResult);
        } catch (SyntaxErrorException | EvaluationException e) {
            // The message is read through AggreGateException, the type both caught exceptions are
            // taken to share.
            throw new ContextException(((AggreGateException) e).getMessage(), e);
        }
    }

    public static void modifyOutcomeExpression(EntitySeries series, Integer defaultRow, ServerContext context, Evaluator evaluator, SeriesAggregationOutcome outcome, Reference statisticsRef, boolean useSpecificKey, String channelName, CallerController caller) throws ContextException {
        // Looks up the channel by name among the rows of the statisticsProperties variable; a
        // missing channel fails with the reference in the message.
        DataTable allChannelsProperties = context.getVariable("statisticsProperties", caller);
        DataRecord recordForChannel = allChannelsProperties.select("name", channelName);
        if (recordForChannel == null) {
            throw new ContextException("No statistics channel found by reference: " + statisticsRef);
        }

        // Channel settings are read from the first record of the nested parameters table.
        ChannelProperties csp = new ChannelProperties(recordForChannel.getDataTable("parameters").rec());
        outcome.setUpdatesExpression(csp.getExpression());

        String valueReference = "{env/value}";
        // Every textual occurrence of the statistics reference, written as Expression renders it,
        // becomes {env/value}. The value expression then reads the incoming channel value instead
        // of fetching history.
        String valueExpression = series.getExpression().replace(new Expression(statisticsRef).toString(), valueReference);
        outcome.setValueExpression(valueExpression);

        outcome.setUpdatesUseKey(csp.isUseKeyField());

        // With a specific key, the first reference parameter is the key, and a null parameter
        // leaves the key null. Otherwise the key is built from the default row of the evaluator's
        // table.
        if(useSpecificKey) {
            List<Object> statsRefParameters = statisticsRef.getParameters();
            if(statsRefParameters.size() == 0) {
                throw new ContextException("Statistics key is not specified");
            }

            outcome.setUpdatesKey(statsRefParameters.get(0) != null ? statsRefParameters.get(0).toString() : null);
        } else {
            // Example: defaultRow null gives row 0. If the default table has no records, the
            // record is null and only the row number and key field reach createRecordKeyString.
            // The default table must already be set, as propagateSeries does.
            int betterDefaultRow = defaultRow != null ? defaultRow : 0;
            DataTable defaultTable = evaluator.getDefaultResolver().getDefaultTable();
            DataRecord record = (defaultTable.getRecordCount() > betterDefaultRow) ? defaultTable.getRecord(betterDefaultRow) : null;
            outcome.setUpdatesKey(DataTableUtils.createRecordKeyString(record, betterDefaultRow, csp.getKeyFieldOrNull()));
        }

        outcome.setUpdatesKeyField(csp.getKeyField());
    }

        /**
         * Copies each chart item into one record: the time is the middle of its period, the count
         * is copied, and the number is split into quality, timestamp, long and float. Every item
         * must be an AggregatedDataItem, or the cast fails.
         */
        public static DataTable buildSeriesData (final TimeSeries timeSeries) {
        DataTable data = new SimpleDataTable(ChartHelper.FOFFT_CHART_DATA_DATA_ELEMENT);

        for (int j = 0; j < timeSeries.getItemCount(); j++) {
            AggregatedDataItem item = (AggregatedDataItem)timeSeries.getDataItem(j);

            DataRecord rr = data.addRecord();
            rr.setValue("time", new Date(item.getPeriod().getMiddleMillisecond()));
            rr.setValue("count", item.getCount());

            Number itemValue = item.getValue();

            Integer quality = null;
            Date timestamp = null;
            // An ExtendedNumber is unwrapped so its quality and timestamp go to their own fields
            // and only the inner number is stored as the value.
            if (itemValue instanceof ExtendedNumber) {
                ExtendedNumber extendedNumberItemValue = (ExtendedNumber) itemValue;
                quality = extendedNumberItemValue.getQuality();
                timestamp = extendedNumberItemValue.getTimestamp();
                itemValue = extendedNumberItemValue.getNumber();

            }

            // In case the summarized number is null then both 'long' and 'float' must be null too.
            Long longValue = (itemValue != null && !Util.isFloatingPoint(itemValue)) ? itemValue.longValue() : null;
            // Exactly one of long and float is set for a non-null number: 7 gives long 7 and float
            // null, while 3.5 gives long null and float 3.5.
            Float floatValue = (itemValue != null && Util.isFloatingPoint(itemValue)) ? itemValue.floatValue() : null;
            rr.setValue("long", longValue);
            rr.setValue("float", floatValue);
            // The chart data element format may not carry quality and timestamp fields.
            if (data.getFormat().hasField("quality")) {
                rr.setValue("quality", quality);
            }
            if (data.getFormat().hasField("timestamp")) {
                rr.setValue("timestamp", timestamp);
            }
        }
        return data;
    }
        
    public static Map<EntitySeries, Integer> propagateSeries(int entityType, EntitySeries es, ServerContextManager cm, ServerContext context, Reference statisticsReference, Evaluator evaluator, CallerController caller) throws ContextException {
        // Delegates to the private overload with the same arguments except the context manager.
        return propagateSeries(entityType, es, context, statisticsReference, evaluator, caller);
    }

    private static Map<EntitySeries, Integer> propagateSeries(int entityType, EntitySeries es, ServerContext context, Reference statisticsReference, Evaluator evaluator, CallerController caller) throws ContextException {
        // Only variable entities can be propagated
        if (entityType != EntitySeries.ENTITY_VARIABLE) {
            // Any other entity type yields the series itself with a null row, and no variable is
            // read.
            return Collections.singletonMap(es, null);
        }
        
        DataTable value = context.getVariable(es.getEntity(), caller);
        // The variable value becomes the evaluator's default table, which later name resolution
        // and key building read from.
        evaluator.getDefaultResolver().setDefaultTable(value);
        
        if (!es.isPropagate()) {            
            // A non-propagated series is resolved with whatever default row the evaluator already
            // holds and is mapped to a null row.
            resolveSeriesName(es, evaluator);
            return Collections.singletonMap(es, null);            
        }
        
        String specificStatisticsKey = null;
        // A statistics reference with exactly one parameter narrows the result to the row whose
        // resolved name equals that parameter, which must be a String.
        if (statisticsReference != null && statisticsReference.getParameters() != null && statisticsReference.getParameters().size() == 1) {
            specificStatisticsKey = (String) (statisticsReference.getParameters()).get(0);
        }
        
        Map<EntitySeries, Integer> res = new LinkedHashMap<>();
        // One clone per record, mapped to its row index in record order. Example: rows naming a, b
        // and c with key b give only the clone named b, mapped to 1; rows whose name evaluates to
        // null are left out.
        for (int i = 0; i < value.getRecordCount(); i++) {
            EntitySeries clone = es.clone();
            // The loop leaves the evaluator on the last row, so callers set the row again before
            // using it.
            evaluator.getDefaultResolver().setDefaultRow(i);            
            if (resolveSeriesName(clone, evaluator)) { 
                if (specificStatisticsKey == null || specificStatisticsKey.equals(clone.getName())) {
                    res.put(clone, i);
                }
            }
        }
        
        return res;
    }

    /**
     * Returns false only when the name expression evaluates to null, which propagateSeries uses to
     * skip a row. Names that do not parse are kept as literal text, and evaluation errors are
     * logged while the name stays unchanged.
     */
    private static boolean resolveSeriesName(EntitySeries series, Evaluator evaluator) throws ContextException {
        Expression expression = new Expression(series.getName());
        try {
            ExpressionUtils.parse(expression, false);
        } catch (SyntaxErrorException ex) {
            if (series.isPropagate()) {
                throw new ContextException("Series name must be a valid expression for propagated series");
            }
            if (evaluator.getDefaultResolver().getDefaultRow() != null) {
                // Example: a name that does not parse, resolved while the default row is 2,
                // becomes "<name> (2)".
                series.setName(series.getName() + " (" + evaluator.getDefaultResolver().getDefaultRow() + ")");
            }
            return true;
        }

        try {
            Object newName = evaluator.evaluate(expression);
            if (newName == null) {
                return false;
            }
            series.setName(newName.toString());
            return true;
        } catch (Exception ex) {
            Log.WIDGETS.warn("Error resolving data series name expression", ex);
            return true;
        }
    }
    
    /**
     * Returns the one statistics-schema reference in the expression, or null if there is none.
     * Repeats of an equal reference are allowed; two different ones fail.
     */
    public static Reference findStatisticsReference(Expression expression) throws ContextException, SyntaxErrorException {
        Reference res = null;
        List<Reference> references = ExpressionUtils.findReferences(expression);
        for (Reference cur : references) {
            if ("statistics".equals(cur.getSchema())) {
                if (res == null) {
                    res = cur;
                } else if (!res.equals(cur)) {
                    throw new ContextException("More than one reference to statistics found in the expression: " + expression.toString());
                }
            }
        }
        return res;
    }

    /**
     * Codes 6, 7, 10 and 11 give 'D', codes 8 and 9 give 'I', and all others give 'E'. This must
     * stay in step with getFieldValueForSeries, which converts the value to Date, int or double
     * for the same codes.
     */
    public static char getFieldTypeForSeries (EntitySeries es) {
        switch (es.getAggregation()) {
            case 6:
            case 7:
            case 10:
            case 11:
                return 'D';
            case 8:
            case 9:
                return 'I';
            default:
                return 'E';
        }
    }
        
    /**
     * Codes 10 and 11 take the item's aggregate; all other codes take its value.
     */
    public static Object getSummaryForItem (EntitySeries series, AggregatedDataItem item) {
        switch (series.getAggregation()) {
            case 10:
            case 11:
                return item.getAggregate();
            default:
                return item.getValue();
        }
    }
    
    public static Object getFieldValueForSeries(PeriodData.SeriesData seriesData) {
        Object summary = seriesData.getSummary();
        if (summary == null) {
            return null;
        }
        
        switch (seriesData.getSeries().getAggregation()) {
            case 6:
            case 7:
            case 10:
            case 11:
                // The summary is read as milliseconds since the epoch.
                return new Date(Util.convertToNumber(summary, false, false).longValue());
            case 8:
            case 9:
                return Util.convertToNumber(summary, false, false).intValue();
            default:
                return Util.convertToNumber(summary, false, false).doubleValue();
        }                                    
    }
    
    public static Map<EntitySeries, SeriesAggregationOutcome> getPropagatedSeriesAndAggregationOutcomesWithoutHistory(EntitySeries es, ServerContextManager cm, CallerController caller) throws ContextException, SyntaxErrorException {
        Context context = cm.get(es.getContext(), caller);
        if (context == null) {
            throw new ContextException(Cres.get().getString("conNotAvail") + es.getContext());
        }
        if (!(context instanceof ServerContext)) {
            // Only server contexts can run the statistics function and variable reads used below,
            // so any other context is refused.
            throw new UnsupportedOperationException();
        }        
        ServerContext sc = (ServerContext) context;

        // This one evaluator is shared by every outcome built below.
        Evaluator evaluator = AggregationHelper.createTimeSeriesEvaluator((ContextManager) cm, context, caller, null);
        Reference statisticsReference = ServerAggregationHelper.findStatisticsReference(new Expression(es.getExpression()));
        Map<EntitySeries, SeriesAggregationOutcome> propagatedSeriesWithOutcomes = new LinkedHashMap<>();

        Map<EntitySeries, Integer> propagatedSeriesMap = propagateSeries(es.getEntityType(), es, sc, statisticsReference, evaluator, caller);
        
        for (Map.Entry<EntitySeries, Integer> seriesEntry : propagatedSeriesMap.entrySet()) {
            try {
                EntitySeries propagatedSeries = seriesEntry.getKey();
                SeriesAggregationOutcome outcome = getAggregationOutcomeWithoutHistory(seriesEntry.getKey(), seriesEntry.getValue(), sc, evaluator, caller, statisticsReference);
                outcome.setOriginalSeriesName(es.getName());
                outcome.setEvaluator(evaluator);
                propagatedSeriesWithOutcomes.put(propagatedSeries, outcome);
            } catch (Exception e) {
                Log.CORE.warn("Error while processing series [" + seriesEntry.getKey() + "]: " + e.getMessage(), e);
            }
        }
        return propagatedSeriesWithOutcomes;

    }

    /**
     * Builds the outcome of one resolved series. The updates expression is the series expression,
     * and the updates key is the row index as text, or null without a row. A statistics reference
     * then replaces expression and key through modifyOutcomeExpression.
     */
    private static SeriesAggregationOutcome getAggregationOutcomeWithoutHistory(EntitySeries ps, Integer defaultRow, ServerContext context, Evaluator evaluator, CallerController caller, Reference statisticsRef) throws ContextException {
        Expression expression = new Expression(ps.getExpression());
        // The default row is set before modifyOutcomeExpression, which reads it to build the
        // record key.
        evaluator.getDefaultResolver().setDefaultRow(defaultRow);

        SeriesAggregationOutcome outcome = new SeriesAggregationOutcome();
        outcome.setProparagedSeriesName(ps.getName());
        outcome.setUpdatesExpression(expression.toString());
        outcome.setUpdatesKey(defaultRow != null ? String.valueOf(defaultRow) : null);
        outcome.setDefaultRow(defaultRow);

        if (statisticsRef != null) {
            // When the reference's entity type is 2, the channel name is its entity and its first
            // parameter supplies the key; otherwise the channel name is its field and the key
            // comes from the default row.
            boolean useSpecificKey = statisticsRef.getEntityType() == 2;
            String channelName = useSpecificKey ?
                    statisticsRef.getEntity() : statisticsRef.getField();

            // We need to modify expression to get statistics updates without using history
            modifyOutcomeExpression(ps, defaultRow, context, evaluator, outcome, statisticsRef, useSpecificKey, channelName, caller);
        }

        return outcome;
    }


}
