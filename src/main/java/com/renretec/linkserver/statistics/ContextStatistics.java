/*
 * Keeps the statistics channels of one context, each a ChannelDefinition (enabled flag, name,
 * variable) mapped to a Statistics object in a concurrent map. Channels are loaded from a stored
 * table in init, reconciled against an edited properties table in setStatisticsProperties, and fed
 * by update, which evaluates each enabled channel's expression against a new variable value and
 * passes the keyed samples to Statistics.update. Every Statistics id is built from the current
 * context path, variable and channel name, so moveTo renames all of them when the path changes.
 * Results, raw results and the persisted table are all built by walking the same map.
 */
package com.renretec.linkserver.statistics;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableQuery;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.QueryCondition;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.AbstractReferenceResolver;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.EvaluationEnvironment;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.Pair;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.event.EventHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ContextStatistics
{
  public static final String F_NAME = "name";
  public static final String F_VARIABLE = "variable";
  public static final String F_ENABLED = "enabled";
  public static final String F_PROPERTIES = "parameters";
  public static final String F_STATISTICS = "statistics";

  private static final Logger LOGGER = Log.STATISTICS;

  /**
   * Cloned so that resetting allowed records and adding the channel fields below leaves
   * Statistics.FORMAT itself unchanged.
   */
  public static final TableFormat FORMAT = Statistics.FORMAT.clone();

  public static final TableFormat VFT_DEFAULT_CHANNEL_STATISTICS_PROPERTIES;
  public static final TableFormat VFT_CHANNEL_STATISTICS_PROPERTIES;
  public static final TableFormat VFT_STATISTICS_RESULT;
  
  static
  {
    FORMAT.resetAllowedRecords();
    FORMAT.addFields(channelDefinitionFields());

    VFT_CHANNEL_STATISTICS_PROPERTIES = new TableFormat();
    VFT_CHANNEL_STATISTICS_PROPERTIES.addFields(channelDefinitionFields());
    // Making name the key field lets the TableKeyFieldsValidator added below check rows by channel
    // name.
    VFT_CHANNEL_STATISTICS_PROPERTIES.getField(F_NAME).setKeyField(true);
    VFT_CHANNEL_STATISTICS_PROPERTIES
        .addField(FieldFormat
            .create("<" + F_PROPERTIES + "><T><F=N><D=" + Cres.get().getString("parameters") + "><H=" + Lsres.get().getString("spcHelpParameters") + "><I=var_statistics>")
            .setDefault(new ChannelProperties().toDataTable()));

    VFT_CHANNEL_STATISTICS_PROPERTIES.addTableValidator(new TableKeyFieldsValidator());

    // The clone is taken before the block below, so the default format lacks the variable choices
    // binding that the per-context format gets.
    VFT_DEFAULT_CHANNEL_STATISTICS_PROPERTIES = VFT_CHANNEL_STATISTICS_PROPERTIES.clone();
    {
      final String ref = "variable#choices";
      final String exp = "{utilities:variablesByMask({.:})}";
      VFT_CHANNEL_STATISTICS_PROPERTIES.addBinding(ref, exp);
    }

    VFT_STATISTICS_RESULT = new TableFormat(true);
    // Name and variable field formats are reused from FORMAT; in result rows the variable column
    // holds the variable's description where one is found.
    VFT_STATISTICS_RESULT.addField(FORMAT.getField(F_NAME));
    VFT_STATISTICS_RESULT.addField(FORMAT.getField(F_VARIABLE));
    VFT_STATISTICS_RESULT.addField('T', F_STATISTICS, Lsres.get().getString("spcStatistics"));

  }

  private static FieldFormat[] channelDefinitionFields()
  {
    // Works on a clone so that later changes to these fields in the formats above leave
    // ChannelDefinition.FORMAT as it was; the array is sized from the original's field count.
    return ChannelDefinition.FORMAT.clone().getFields().toArray(new FieldFormat[ChannelDefinition.FORMAT.getFieldCount()]);
  }

  /**
   * Checks every row and throws on the first bad one, so a table with several faults reports only
   * the earliest.
   */
  public static void validateStatisticsProperties(Context context, DataTable statisticsProperties) throws ContextException
  {
    for (DataRecord statisticsProperty : statisticsProperties)
    {
      ChannelDefinition nv = new ChannelDefinition(statisticsProperty);
      VariableDefinition vd = context.getVariableDefinition(nv.getVariable());

      DataRecord propertiesRec = statisticsProperty.getDataTable(F_PROPERTIES).rec();

      // The key-field check runs only when the variable is defined and has a format; an unknown
      // variable skips it and reaches the range check.
      if (vd != null && vd.getFormat() != null)
      {
        boolean useKeyField = propertiesRec.getBoolean("useKeyField");
        String keyField = propertiesRec.getString("keyField");
        if (useKeyField && keyField != null && vd.getFormat().getField(keyField) == null)
        {
          throw new ContextException(MessageFormat.format(Lsres.get().getString("spcVariableHasNoKeyField"), nv.getVariable(), keyField));
        }
      }

      ChannelProperties csp = new ChannelProperties(propertiesRec);
      
      // A nonzero out-of-range handling mode requires a strictly increasing range, so min 5 with
      // max 5 is rejected just like min 10 with max 5.
      if (csp.getOutOfRangeValuesHandling() != 0 && csp.getMinValue() >= csp.getMaxValue())
      {
        throw new ContextException(MessageFormat.format(Lsres.get().getString("spcContextMinMaxError"), nv.getName()));
      }
    }
  }

  /**
   * Falls back to the variable name when there is no context or no definition, so rawResults()
   * with a null context shows bare variable names.
   */
  public static String variableDescription(Context con, String variable)
  {
    String variableDescription = variable;
    if (con != null)
    {
      VariableDefinition vd = con.getVariableDefinition(variable);
      if (vd != null)
      {
        variableDescription = vd.getDescription();
      }
      else
      {
        LOGGER.info(con.getPath() + ": can't find variable definition: '" + variable);
      }
    }
    return variableDescription;
  }

  private static long minimalSyncPeriodOf(String variable, DefaultDeviceContext deviceContext)
  {
    long deviceSyncPeriod = deviceContext.getGenericProperties().getSyncPeriod();
    Long variableSyncPeriod = deviceContext.getSynchronizationOptions(variable).getSyncPeriod();
    // Takes the shorter period when the variable has its own, e.g. device 60000 and variable 10000
    // give 10000; without a variable period the device period is used.
    return variableSyncPeriod == null ? deviceSyncPeriod : Math.min(deviceSyncPeriod, variableSyncPeriod);
  }

  /**
   * Evaluates expression for each value in statsResult and returns list with evaluated expressions
   * @param expression
   * @param evaluator
   * @param statsResult
   * @return evaluated statsResults with applied expression
   * @throws SyntaxErrorException
   * @throws EvaluationException 
   */
  public static List<Pair<Date, Number>> evaluateStatisticsExpression(Expression expression, 
      Evaluator evaluator, List<Pair<Date, Number>> statsResult)
      throws SyntaxErrorException, EvaluationException
  {
    // One resolver is reused for every pair; only its current number changes between evaluations,
    // so expression references under "statistics" read the pair being processed.
    StatisticsReferenceResolver resolver = new StatisticsReferenceResolver();
    evaluator.setResolver("statistics", resolver);
    for (Pair<Date, Number> dateNumberPair : statsResult)
    {
      resolver.setResult(dateNumberPair.getSecond());
      Number evaluatedNumber = evaluator.evaluateToNumber(expression);
      // Pairs are changed in place, so the returned list is the same object the caller passed in.
      dateNumberPair.setSecond(evaluatedNumber);
    }

    // Unregistering afterwards keeps this resolver out of later evaluations that share the
    // evaluator.
    evaluator.setResolver("statistics", null);
    return statsResult;
  }

  /**
   * Ignores the reference and environment and returns whatever number was set last.
   */
  private static class StatisticsReferenceResolver extends AbstractReferenceResolver {

    Number result;

    public void setResult(Number result)
    {
      this.result = result;
    }


    @Override
    public Object resolveReference(Reference ref, EvaluationEnvironment environment) throws SyntaxErrorException,
        EvaluationException, ContextException
    {
      return result;
    }
  }
  
  /**
   * Concurrent so update, results and the reconciliation methods can iterate the keys while others
   * add or remove entries without ConcurrentModificationException.
   */
  private final Map<ChannelDefinition, Statistics> channelDefinitionToStatistics = new ConcurrentHashMap<ChannelDefinition, Statistics>();
  private String contextPath;
  
  private TableFormat statisticPropertiesFormat = VFT_CHANNEL_STATISTICS_PROPERTIES;

  public ContextStatistics(String contextPath, DataTable deviceStatistics)
  {
    this(contextPath, VFT_CHANNEL_STATISTICS_PROPERTIES, deviceStatistics);
  }

  public ContextStatistics(String contextPath, TableFormat statisticsPropertiesFormat, DataTable deviceStatistics)
  {
    this.init(contextPath, statisticsPropertiesFormat, deviceStatistics);
  }

  /**
   * Replaces the whole channel set: the map is cleared first, then one Statistics per stored row
   * is built with its id from the new path. Any exception is logged and swallowed, leaving
   * whatever rows were loaded before the failure.
   */
  public void init(String contextPath, TableFormat statisticsPropertiesFormat, DataTable contextStatistics)
  {
    try
    {
      this.statisticPropertiesFormat = statisticsPropertiesFormat;
      this.contextPath = contextPath;
      channelDefinitionToStatistics.clear();
      if (contextStatistics != null)
      {
        for (DataRecord rec : contextStatistics)
        {
          ChannelDefinition channelDefinition = new ChannelDefinition(rec);
          Statistics stats = new Statistics(statsId(channelDefinition), rec);
          channelDefinitionToStatistics.put(channelDefinition, stats);
        }
        moveTo(contextPath);
      }
    }
    catch (Exception e)
    {
      LOGGER.error(contextPath + ": initialization error:" + e.getMessage(), e);
    }
  }

  /**
   * Without a context the evaluator has no default context and warning events are fired with a
   * null context.
   */
  public boolean update(String variable, DataTable value, CallerController callerController, Date date)
  {
    return update(variable, value, null, callerController, date);
  }

  public boolean update(String variable, DataTable value, Context context, CallerController callerController, Date date)
  {
    // Only enabled channels for this variable are fed, because statisticsFor filters on the
    // enabled flag.
    return updateChannels(statisticsFor(variable), value, context, callerController, date);
  }

  /**
   * One evaluator is built for the whole value and shared by all channels; a failure in one
   * channel fires a warning event and is logged, and the loop carries on with the rest.
   */
  private boolean updateChannels(Map<ChannelDefinition, Statistics> statisticsByNameAndVariable, DataTable value, Context context, CallerController callerController, Date date)
  {
    boolean hasStatistics = statisticsByNameAndVariable.size() > 0;
    boolean someDbFormatIsChanged = false;
    if (hasStatistics)
    {
      Set<ChannelDefinition> channelDefinitions = statisticsByNameAndVariable.keySet();
      // The incoming value is the evaluator's default table, so expression references resolve
      // against its rows.
      Evaluator evaluator = valueEvaluator(callerController, context, value);

      for (ChannelDefinition channelDefinition : channelDefinitions)
      {
        try
        {
          Statistics statistics = statisticsByNameAndVariable.get(channelDefinition);
          if (statistics == null)
          {
            LOGGER.warn("Statistics not found " + channelDefinition + " in context '" + contextPath + "'");
            continue;
          }
          ChannelProperties properties = statistics.getProperties();
          Expression channelExpression = new Expression(properties.getExpression());

          Map<String, Number> samples = new HashMap<String, Number>();
          int recordCount;

          if (properties.isUseKeyField())
          {
            recordCount = value.getRecordCount();
          }
          else
          {
            // Without a key field only the first record is sampled: a 3-record table gives
            // recordCount 1 and only row 0 is evaluated, while an empty table gives 0 samples.
            recordCount = value.getRecordCount() > 0 ? 1 : 0;
          }

          // The evaluator is shared across channels, so the row left by the previous channel's
          // loop is cleared before the timestamp expression is evaluated.
          evaluator.getDefaultResolver().setDefaultRow(null);
          Date timestamp = evaluateTimestampExpressionIfNeeded(evaluator, date, properties);

          for (int i = 0; i < recordCount; i++)
          {
            evaluator.getDefaultResolver().setDefaultRow(i);

            Object sample = evaluator.evaluate(channelExpression);

            Number number = Util.convertToNumber(sample, false, true);
            // The key comes from the record, its index and the configured key field, which may be
            // null; rows producing the same key overwrite each other in samples, the last row
            // winning.
            String key = DataTableUtils.createRecordKeyString(value.getRecord(i), i, properties.getKeyFieldOrNull());
            Pair<String, Number> keyToNumber = new Pair<String, Number>(key, number);

            samples.put(keyToNumber.getFirst(), keyToNumber.getSecond());
          }

          // The flags Statistics.update returns for the channels are ORed, so one true result
          // makes the method return true.
          someDbFormatIsChanged |= statistics.update(samples, timestamp);
        }
        catch (Exception e)
        {
          String message = MessageFormat.format(Lsres.get().getString("spcErrUpdating"), channelDefinition.getName(), channelDefinition.getVariable());
          EventHelper.fireInfoEvent(context, EventLevel.WARNING, message + e.getMessage());
          LOGGER.warn(message + ". Context: '" + contextPath + "'", e);
        }
      }
    }
    return someDbFormatIsChanged;
  }

  /**
   * An empty or null timestamp expression keeps the supplied date; otherwise the evaluated value
   * is converted to a Date and replaces it.
   */
  public Date evaluateTimestampExpressionIfNeeded(Evaluator evaluator, Date date, ChannelProperties properties)
      throws SyntaxErrorException, EvaluationException
  {
    if (properties.getTimestampExpression() != null && !"".equals(properties.getTimestampExpression()))
    {
      Object dateEvaluated = evaluator.evaluate(new Expression(properties.getTimestampExpression()));
      date = Util.convertToDate(dateEvaluated, false, true);
      return date;
    }
    return date;
  }

  /**
   * A null variable covers every channel, enabled or not, while a named variable covers only its
   * enabled channels. Only variables whose definition group starts with "remote" get a new sync
   * period, and the result is true if any Statistics reports a change.
   */
  public boolean updateSyncPeriodFor(String variable, DefaultDeviceContext deviceContext)
  {
    Map<ChannelDefinition, Statistics> variableStatistics = (variable == null ? channelDefinitionToStatistics : statisticsFor(variable));
    boolean changed = false;
    for (ChannelDefinition nv : variableStatistics.keySet())
    {
      long variableSyncPeriod = minimalSyncPeriodOf(nv.getVariable(), deviceContext);
      VariableDefinition vd = deviceContext.getVariableDefinition(nv.getVariable());
      if (vd != null && vd.getGroup() != null && vd.getGroup().startsWith("remote"))
      {
        changed |= channelDefinitionToStatistics.get(nv).setSyncPeriod(variableSyncPeriod);
      }
    }
    return changed;
  }

  /**
   * Picks the first channel whose name matches, whatever its variable, and throws if none does.
   * The channel's variable history is fetched through the utilities context's variableHistory
   * function, destroy is called on the channel's Statistics, and the same object then receives
   * every history row in order.
   */
  public void fillStatisticsFromHistory(BaseServerContext context, String channel) throws ContextException
  {
    Statistics statistics = null;
    String variable = null;
    ChannelDefinition channelDefinition = null;
    for (ChannelDefinition nv : channelDefinitionToStatistics.keySet())
    {
      if (Util.equals(nv.getName(), channel))
      {
        channelDefinition = nv;
        variable = nv.getVariable();
        statistics = channelDefinitionToStatistics.get(nv);
        break;
      }
    }
    if (statistics == null)
    {
      throw new ContextException(Lsres.get().getString("spcChannelNotFound"));
    }

    ContextManager contextManager = context.getContextManager();
    CallerController callerController = contextManager.getCallerController();
    Context utilsContext = contextManager.get("utilities", callerController);

    DataTable history =
        utilsContext.callFunction("variableHistory", callerController, new Object[]
        {
          contextPath, variable, null, null, true, null, true
        });

    statistics.destroy();

    for (DataRecord rHistory : history)
    {
      // Each history row is read by position: column 0 is the sample date and column 1 the
      // variable value at that time.
      Date date = rHistory.getDate(0);
      DataTable value = rHistory.getDataTable(1);
      // The replay feeds only this channel, whatever its enabled state.
      updateChannels(Collections.singletonMap(channelDefinition, statistics), value, context, callerController, date);
    }
  }

  /**
   * Matching is by name only, so with the same name on two variables whichever the map yields
   * first is returned.
   */
  public Statistics getStatisticsChannel(String name)
  {
    for (ChannelDefinition nv : channelDefinitionToStatistics.keySet())
    {
      if (Util.equals(nv.getName(), name))
      {
        return channelDefinitionToStatistics.get(nv);
      }
    }
    return null;
  }

  public DataTable getStatisticsProperties()
  {
    DataTable resultTable = new SimpleDataTable(getStatisticsPropertiesFormat());

    Set<ChannelDefinition> channelDefinitions = channelDefinitionToStatistics.keySet();
    ChannelDefinition[] orderedKeys = channelDefinitions.toArray(new ChannelDefinition[channelDefinitions.size()]);

    // Sorting by ChannelDefinition's natural order gives a stable row order, unlike the concurrent
    // map's iteration order.
    Arrays.sort(orderedKeys);
    for (ChannelDefinition nv : orderedKeys)
    {
      DataRecord rec = resultTable.addRecord();
      rec.setValue(F_NAME, nv.getName());
      rec.setValue(F_VARIABLE, nv.getVariable());
      // The enabled column is written only when the configured format has it, since the format can
      // be supplied through the constructor.
      if (rec.hasField(F_ENABLED))
      {
        rec.setValue(F_ENABLED, nv.isEnabled());
      }
      rec.setValue(F_PROPERTIES, channelDefinitionToStatistics.get(nv).getProperties().toDataTable());
    }

    return resultTable;
  }
  
  protected TableFormat getStatisticsPropertiesFormat()
  {
    return statisticPropertiesFormat;
  }

  public Set<ChannelDefinition> getChannels()
  {
    // Returning defensive copy of keys
    return new HashSet<ChannelDefinition>(channelDefinitionToStatistics.keySet());
  }

  public void setStatisticsProperties(DataTable statisticsProperties) throws ContextException
  {
    setStatisticsProperties(statisticsProperties, null);
  }

  /**
   * Reconciles the live channels with the edited table in four steps: definitions present in both
   * are left alone, leftovers are re-keyed or destroyed, every remaining channel gets its
   * properties from the table, then new definitions are created. A supplied context manager lets
   * new channels be seeded with the variable's current value.
   */
  public void setStatisticsProperties(DataTable statisticsProperties, ContextManager contextManager) throws ContextException
  {
    Set<ChannelDefinition> entriesToRemove = new HashSet<ChannelDefinition>(channelDefinitionToStatistics.keySet());
    Set<ChannelDefinition> entriesToAdd = namesAndVariablesOf(statisticsProperties);

    {
      Iterator<ChannelDefinition> iEntriesToAdd = entriesToAdd.iterator();

      while (iEntriesToAdd.hasNext())
      {
        ChannelDefinition entry = iEntriesToAdd.next();
        // The iterator's own remove is used so entriesToAdd can shrink during the loop without
        // breaking iteration.
        if (entriesToRemove.contains(entry))
        {
          iEntriesToAdd.remove();
          entriesToRemove.remove(entry);
        }
      }
    }

    for (ChannelDefinition entryToRemove : entriesToRemove)
    {
      Statistics statistics = channelDefinitionToStatistics.remove(entryToRemove);
      // A channel whose only change is the enabled flag keeps its existing Statistics under the
      // new key instead of being destroyed and recreated.
      ChannelDefinition entryInOppositeState =
          new ChannelDefinition(entryToRemove.isEnabled() == false, entryToRemove.getName(), entryToRemove.getVariable());
      if (entriesToAdd.contains(entryInOppositeState))
      {
        entriesToAdd.remove(entryInOppositeState);
        channelDefinitionToStatistics.put(entryInOppositeState, statistics);
      }
      else
      {
        statistics.destroy();
      }
    }

    // Runs over all channels left after removal, including the untouched ones, so a changed
    // parameters table reaches every surviving channel.
    for (ChannelDefinition entryToUpdate : channelDefinitionToStatistics.keySet())
    {
      DataTableQuery propertiesByNameAndVariable = new DataTableQuery(new QueryCondition[]
      {
        new QueryCondition(F_VARIABLE, entryToUpdate.getVariable()), new QueryCondition(F_NAME, entryToUpdate.getName())
      });

      DataRecord props = statisticsProperties.select(propertiesByNameAndVariable);
      if (props != null)
      {
        channelDefinitionToStatistics.get(entryToUpdate)
            .applyProperties(new ChannelProperties(props.getDataTable(F_PROPERTIES).rec()));
      }
      else
      {
        LOGGER.error(contextPath + ": can't find entry to modify settings in statisticsProperties: " + entryToUpdate);
      }
    }

    for (ChannelDefinition entryToAdd : entriesToAdd)
    {
      DataRecord props = statisticsProperties.select(new DataTableQuery(new QueryCondition[]
      {
        new QueryCondition(F_NAME, entryToAdd.getName()), new QueryCondition(F_VARIABLE, entryToAdd.getVariable())
      }));
      if (props != null)
      {
        // The id uses the current context path, e.g. path "a.b", variable "temp" and name "avg"
        // give "a.b.temp.avg".
        String statsId = statsId(entryToAdd);
        ChannelProperties properties = new ChannelProperties(props.getDataTable(F_PROPERTIES).rec());
        addStatisticsChannel(entryToAdd, statsId, properties, true, contextManager);
      }
      else
      {
        LOGGER.error(contextPath + ": can't find entry to add in statisticsProperties: " + entryToAdd);
      }
    }
  }

  public void addStatisticsChannel(String channelName, String variable, ChannelProperties properties)
  {
    ChannelDefinition channelDefinition = new ChannelDefinition(true, channelName, variable);
    String statsId = statsId(channelDefinition);
    addStatisticsChannel(channelDefinition, statsId, properties);
  }

  /**
   * Refuses when a channel of that name exists on any variable. Properties are not compared, so
   * only a missing definition or a different id causes a new Statistics.
   */
  public boolean addStatisticsChannelIfAbsent(String channelName, String variable, ChannelProperties properties, ContextManager contextManager)
  {
    // First checking if statistics channel with such a name doesn't exist.
    if (getStatisticsChannel(channelName) != null)
    {
      return false;
    }
    ChannelDefinition channelDefinition = new ChannelDefinition(true, channelName, variable);
    String statsId = statsId(channelDefinition);
    return addStatisticsChannel(channelDefinition, statsId, properties, false, contextManager);
  }

  public DataTable results(Context con)
  {
    DataTable result = new SimpleDataTable(VFT_STATISTICS_RESULT);
    for (ChannelDefinition nv : channelDefinitionToStatistics.keySet())
    {
      Statistics stats = channelDefinitionToStatistics.get(nv);
      try
      {

        // Key-field channels pass the keys of the variable's current records so the aggregate can
        // be built from those keys; reading the variable can throw ContextException, handled
        // below.
        if (stats.getProperties().isUseKeyField())
        {
          DataTable variableValue = con.getVariable(nv.getVariable(), Server.getCallerController());
          ArrayList<String> currentValueKeys = new ArrayList<String>();
          if (variableValue != null)
          {
            String keyFieldOrNull = stats.getProperties().getKeyFieldOrNull();
            for (int i = 0; i < variableValue.getRecordCount(); i++)
            {
              String key = DataTableUtils.createRecordKeyString(variableValue.getRecord(i), i, keyFieldOrNull);
              currentValueKeys.add(key);
            }
          }
          result.addRecord(new Object[]
            {
              nv.getName(), variableDescription(con, nv.getVariable()), stats.getAggregatedStats(currentValueKeys)
            });
        }
        else
        {
          result.addRecord(new Object[]
            {
              nv.getName(), variableDescription(con, nv.getVariable()), stats.getAggregatedStats()
            });
        }
      }
      catch (ContextException e)
      {
        // The fallback row shows the raw variable name rather than its description, and aggregates
        // without key filtering.
        LOGGER.info(contextPath + ": can't get current keys for variable: " + nv);
        result.addRecord(new Object[]
          {
            nv.getName(), nv.getVariable(), stats.getAggregatedStats()
          });
      }
    }
    return result;
  }

  public DataTable rawResults()
  {
    return rawResults(null);
  }

  public DataTable rawResults(Context con)
  {
    DataTable result = new SimpleDataTable(VFT_STATISTICS_RESULT);
    for (ChannelDefinition nv : channelDefinitionToStatistics.keySet())
    {
      Statistics stats = channelDefinitionToStatistics.get(nv);
      result.addRecord(new Object[]
        {
          nv.getName(), variableDescription(con, nv.getVariable()), stats.getRawStats()
        });
    }
    return result;
  }

  /**
   * Disabled channels are left out, which is why update never feeds them. The LinkedHashMap keeps
   * the order in which the concurrent map yielded the keys.
   */
  public Map<ChannelDefinition, Statistics> statisticsFor(String variableName)
  {
    Map<ChannelDefinition, Statistics> variableStatistics = new LinkedHashMap<ChannelDefinition, Statistics>();
    for (ChannelDefinition nv : channelDefinitionToStatistics.keySet())
    {
      if (nv.isEnabled() && Util.equals(nv.getVariable(), variableName))
      {
        variableStatistics.put(nv, channelDefinitionToStatistics.get(nv));
      }
    }
    return variableStatistics;
  }

  public DataTable toDataTable()
  {
    DataTable result = new SimpleDataTable(FORMAT);
    for (ChannelDefinition nv : channelDefinitionToStatistics.keySet())
    {
      DataRecord rec = result.addRecord();
      Statistics stats = channelDefinitionToStatistics.get(nv);
      // Statistics fills the record first; the definition columns written after it take precedence
      // over any values it put in those fields.
      stats.fillDataRecord(rec);
      rec.setValue(F_VARIABLE, nv.getVariable());
      rec.setValue(F_NAME, nv.getName());
      rec.setValue(F_ENABLED, nv.isEnabled());
    }
    return result;
  }

  /**
   * A path equal to the current one does nothing; otherwise every Statistics is moved to the id
   * rebuilt from the new path.
   */
  public void moveTo(String newPath)
  {
    if (!Util.equals(contextPath, newPath))
    {
      contextPath = newPath;

      for (ChannelDefinition nv : channelDefinitionToStatistics.keySet())
      {
        Statistics statistics = channelDefinitionToStatistics.get(nv);
        statistics.moveTo(statsId(nv));
      }
    }
  }

  /**
   * Statistics entries stay in the map after destroy; only clearing through init or removal in
   * setStatisticsProperties takes them out.
   */
  public void destroy()
  {
    for (ChannelDefinition vf : channelDefinitionToStatistics.keySet())
    {
      channelDefinitionToStatistics.get(vf).destroy();
    }
  }

  private String statsId(ChannelDefinition nv)
  {
    return contextPath + "." + nv.getVariable() + "." + nv.getName();
  }

  private void addStatisticsChannel(ChannelDefinition channelDefinition, String statsId, ChannelProperties properties)
  {
    addStatisticsChannel(channelDefinition, statsId, properties, true, null);
  }

  /**
   * A new Statistics replaces the mapped one when none exists, the id differs, or comparison is
   * requested and the properties differ. The replacement is seeded from the variable's current
   * value only when a context manager is given, and seeding errors are logged without undoing the
   * insertion. Returns whether a replacement happened.
   */
  private boolean addStatisticsChannel(ChannelDefinition channelDefinition, String statsId, ChannelProperties properties, boolean compareProperties, ContextManager contextManager)
  {
    Statistics stats = channelDefinitionToStatistics.get(channelDefinition);
    boolean propertiesDiffer = compareProperties && stats != null && !Util.equals(properties, stats.getProperties());
    boolean updateStatistics = stats == null || !Util.equals(statsId, stats.getId()) || propertiesDiffer;

    if (updateStatistics)
    {
      channelDefinitionToStatistics.put(channelDefinition, new Statistics(statsId, properties));
      if (contextManager != null)
      {
        try
        {
          CallerController caller = contextManager.getCallerController();
          Context context = contextManager.get(contextPath, caller);
          String variable = channelDefinition.getVariable();
          DataTable currentValue = context.getVariable(variable, caller);
          // A value without its own timestamp is recorded at the current time.
          Date timestamp = currentValue.getTimestamp() == null ? new Date() : currentValue.getTimestamp();
          update(variable, currentValue, context, caller, timestamp);
        }
        catch (Exception ex)
        {
          Log.STATISTICS.warn(
              "Error while initializing statistics channel '" + channelDefinition.getName() + "' for context: " + contextPath, ex);
        }
      }
    }
    return updateStatistics;
  }

  protected Evaluator valueEvaluator(CallerController callerController, Context defaultContext, DataTable defaultTable)
  {
    DefaultReferenceResolver resolver = new DefaultReferenceResolver();
    resolver.setCallerController(callerController);
    resolver.setContextManager((ContextManager) Server.getContextManager());
    resolver.setDefaultContext(defaultContext);
    resolver.setDefaultTable(defaultTable);

    return new Evaluator(resolver);
  }

  /**
   * Rows lacking an enabled column count as enabled; equal definitions from duplicate rows
   * collapse into one set element.
   */
  private Set<ChannelDefinition> namesAndVariablesOf(DataTable statisticsProperties)
  {
    Set<ChannelDefinition> result = new HashSet<ChannelDefinition>();
    for (DataRecord p : statisticsProperties)
    {
      result.add(new ChannelDefinition(p.hasField(F_ENABLED) ? p.getBoolean(F_ENABLED) : true, p.getString(F_NAME), p.getString(F_VARIABLE)));
    }
    return result;
  }
}
