/*
 * Turns stored variable values and events into date-keyed numeric series for charts, and prepares
 * chart series definitions and data tables. Raw variable history is stored in a caller-owned cache
 * map keyed by entity reference and then evaluated entry by entry through an expression and a
 * change processor. Event history goes through a similar cache keyed by entity reference.
 * propagateSeries and resolveSeriesName share the evaluator's default resolver: they set its
 * default table and row before names are evaluated, so those settings stay on the evaluator after
 * the call.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.ChangeProcessor;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.chart.ChartDataItem;
import com.renretec.aggregate.common.util.EntitySeries;
import com.renretec.aggregate.common.widget.chart.util.ChartHelper;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.context.ServerContextUtils;
import com.renretec.linkserver.dao.DaoException;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jfree.data.time.TimeSeries;

public class ServerChartHelper
{
  /**
   * Queries history from fromDate on every call and puts the raw tables into variableHistoryCache,
   * replacing any earlier entry for entityRef. A cached raw map can later go straight to
   * processRawVariableHistory with another expression, without a new query.
   */
  public static Map<Date, Number> fetchRawVariableHistory(CallerController<ServerCallerData> caller,
      Map<EntityReference, Map<Date, DataTable>> variableHistoryCache, EntityReference entityRef, Expression expression, Evaluator evaluator, Date fromDate, int changeType) 
      throws DaoException, ContextException, SyntaxErrorException, EvaluationException
  {
    Map<Date, DataTable> rawHistory = ServerContextUtils.getVariableHistory(caller, entityRef.getContext(), entityRef.getEntity(), fromDate, null, null, true);

    variableHistoryCache.put(entityRef, rawHistory);
    return processRawVariableHistory(rawHistory, expression, evaluator, changeType);
  }
  
  /**
   * Evaluates the expression against each raw table in the raw map's iteration order. Each number
   * is passed, with its timestamp in milliseconds, to a ChangeProcessor built from changeType. The
   * returned LinkedHashMap keeps that order.
   */
  public static Map<Date, Number> processRawVariableHistory(Map<Date, DataTable> rawHistory, Expression expression, Evaluator evaluator, int changeType) 
      throws SyntaxErrorException, EvaluationException
  {
    Map<Date, Number> history = new LinkedHashMap<>();

    // A new processor is made for each call, so any state it carries from one entry to the next
    // stays within this one series.
    ChangeProcessor changeProcessor = new ChangeProcessor(changeType);

    for (Map.Entry<Date, DataTable> entry : rawHistory.entrySet()) {
      Number value = ChartHelper.getTimeSeriesValue(evaluator, expression, entry.getKey(), entry.getValue());

      // An entry whose expression value is null skips the processor entirely. An entry whose
      // processed value is null is dropped below, so the result can have fewer dates than the raw
      // history.
      Number updateValue = value != null ? changeProcessor.process(entry.getKey().getTime(), value.doubleValue()) : null;

      if (updateValue == null) {
        continue;
      }
      history.put(entry.getKey(), updateValue);
    }

    return history;
  }
  
  /**
   * The cache is checked by entity reference alone, so a cached list is reused whatever fromDate
   * is passed. Only a miss queries the event store and fills the cache.
   */
  public static Map<Date, Number> fetchEventHistory(CallerController<ServerCallerData> caller, Map<EntityReference, List<Event>> eventHistoryCache, String context, String entity, 
      Expression expression, Date fromDate, Evaluator evaluator) throws DaoException, SyntaxErrorException, EvaluationException
  {
    EntityReference entityRef = new EntityReference(context, entity);

    List<Event> history;

    if (eventHistoryCache.containsKey(entityRef)) {
      history = eventHistoryCache.get(entityRef);
    }
    else {
      history = LinkServer.getDaoFactory().getEventDao().getEvents(caller, new EntityList(context, entity), null, fromDate, null, null, null, true);

      eventHistoryCache.put(entityRef, history);
    }

    Map<Date, Number> source = new LinkedHashMap<>();

    // Events are keyed by creation time, so two events with the same time leave only the later
    // one's value. Events whose expression yields null are skipped.
    for (Event ev : history) {
      Number value = ChartHelper.getTimeSeriesValue(evaluator, expression, ev.getCreationtime(), ev.getData());

      if (value == null) {
        continue;
      }

      source.put(ev.getCreationtime(), value);
    }

    return source;
  }

  /**
   * Converts each chart item to one record holding the middle millisecond of its period, its
   * count, and its value in exactly one of the long and float columns. If Util.isFloatingPoint
   * reports the value as floating point, the float column gets it and the long column is null;
   * otherwise it is the reverse. Every data item must be a ChartDataItem, or the cast fails.
   */
  public static DataTable buildSeriesData(TimeSeries timeSeries)
  {
    DataTable data = new DataTable(ChartHelper.FOFFT_CHART_DATA_DATA_ELEMENT);

    for (int j = 0; j < timeSeries.getItemCount(); j++) {
      ChartDataItem item = (ChartDataItem) timeSeries.getDataItem(j);

      // Values are appended in sequence, so the order here (date, count, long, float) has to
      // follow the field order of the chart data format.
      DataRecord rr = data.addRecord();
      rr.addDate(new Date(item.getPeriod().getMiddleMillisecond()));
      rr.addInt(item.getCount());

      boolean floatingPoint = Util.isFloatingPoint(item.getValue());

      rr.addLong(floatingPoint ? null : item.getValue().longValue());
      rr.addFloat(floatingPoint ? item.getValue().floatValue() : null);
    }
    return data;
  }
  
  /**
   * Returns each series to draw, mapped to the row index it was built from, or to null when the
   * series is not tied to a row. With propagation on, a variable of three rows yields up to three
   * clones keyed 0, 1 and 2; a row whose name expression evaluates to null is left out.
   */
  public static Map<EntitySeries, Integer> propagateSeries(int entityType, EntitySeries es,
      ContextManager contextManager, ServerContext context, Evaluator evaluator, @SuppressWarnings("rawtypes") CallerController caller) 
          throws SyntaxErrorException, ContextException
  {
    // Only variable series (entity type 1) are propagated
    if (entityType != 1) {
      return Collections.singletonMap(es, null);
    }

    // The variable's table becomes the evaluator's default table, so name expressions in either
    // branch below read from it.
    DataTable value = context.getVariable(es.getEntity(), caller);
    
    evaluator.getDefaultResolver().setDefaultTable(value);

    if (!es.isPropagate()) {
      resolveSeriesName(es, evaluator);
      return Collections.singletonMap(es, null);
    }

    Map<EntitySeries, Integer> res = new LinkedHashMap<EntitySeries, Integer>();
  
    int i = 0;
    
    for (DataRecord rec : value) {
      EntitySeries clone = es.clone();
      
      // Points the default row at the current record, so the clone's name expression evaluates
      // against this row; i counts records from 0.
      evaluator.getDefaultResolver().setDefaultRow(i);
      
      if (resolveSeriesName(clone, evaluator))
        res.put(clone, i);
      
      i++;
    }

    return res;
  }
  
  /*
   * After propagating EntityReference with a mask we need to construct a name for each series that will include all meaningful data from table
   */
  private static boolean resolveSeriesName(EntitySeries series, Evaluator evaluator)
  {
    // Returns false only when the name parses and then evaluates to null. A name that does not
    // parse, or whose evaluation throws, keeps a usable name and returns true. For example, a name
    // X that fails to parse, with default row 2, becomes X (2).
    Expression expression = new Expression(series.getName());
    
    try {
      ExpressionUtils.parse(expression, false);
    } catch (SyntaxErrorException ex) {
      // The name is not an expression, so just append the current row number
      if (evaluator.getDefaultResolver().getDefaultRow() != null)
        series.setName(series.getName() + " (" + evaluator.getDefaultResolver().getDefaultRow() + ")");
      
      return true;
    }
    
    try {
      Object newName = evaluator.evaluate(expression);
      
      if (newName == null)
        return false;
      
      series.setName(newName.toString());
      
      return true;
    } catch (Exception ex) {
      // An evaluation error keeps the original name and still counts as resolved, so the series is
      // kept.
      Logger.getLogger("ag.widgets").warn("Error resolving chart series name expression", ex);
      return true;
    }
  }
  
  /**
   * Returns the one reference in the expression whose schema is statistics, or null if there is
   * none. Repeats of an equal reference are allowed, but two references that are not equal raise
   * IllegalStateException.
   */
  public static Reference findStatisticsReference(Expression expression) throws SyntaxErrorException
  {
    Reference res = null;
    List<Reference> references = ExpressionUtils.findReferences(expression);

    for (Reference cur : references) {
      if ("statistics".equals(cur.getSchema())) {
        if (res == null) {
          res = cur;
        }
        else if (!res.equals(cur)) {
          throw new IllegalStateException("More than one reference to statistics found in the expression: " + expression.toString());
        }
      }
    }
    return res;
  }
  
  /**
   * Immutable holder that pairs an expression text, a key and a flag for whether to use it, with
   * the resulting date-to-number history.
   */
  protected static class ChartVariableHistoryResult
  {
    private final String expression;

    private final boolean useKey;

    private final String key;

    private final Map<Date, Number> history;

    public ChartVariableHistoryResult(String expression, boolean useKey, String key, Map<Date, Number> history)
    {
      this.expression = expression;
      this.useKey = useKey;
      this.key = key;
      this.history = history;
    }

    public String getExpression()
    {
      return expression;
    }

    public boolean isUseKey()
    {
      return useKey;
    }

    public String getKey()
    {
      return key;
    }

    public Map<Date, Number> getHistory()
    {
      return history;
    }
  }
}
