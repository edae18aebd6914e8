/*
 * Keeps the statistics channels of one context, each keyed by a channel name plus the variable it
 * samples and backed by a Statistics object, in insertion order. When a variable changes, update
 * evaluates each matching channel's expression against the new value and passes the resulting
 * numbers to the channel's Statistics. setStatisticsProperties brings the channel set in line with
 * an edited properties table by removing, updating and adding channels. results, rawResults and
 * getStatistics read the data back; getStatistics also runs a caller-supplied expression over each
 * date's value. Storage ids are built from the context path, so moveTo has to follow any path
 * change.
 */
package com.renretec.linkserver.spc;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableQuery;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.QueryCondition;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.expression.AbstractReferenceResolver;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.EvaluationEnvironment;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.DefaultDeviceContext;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ContextStatistics
{
  public static final String F_VARIABLE = "variable";
  public static final String F_NAME = "name";
  public static final String F_PROPERTIES = "parameters";

  public static final String F_STATISTICS = "statistics";
  private static final Logger LOGGER = Logger.getLogger("ag.statistics");

  /**
   * Starts as a copy of the Statistics record format; the static block below adds the name and
   * variable fields, so records of this format carry both the stored statistics and their channel
   * identity.
   */
  public static final TableFormat FORMAT = Statistics.FORMAT.clone();



  public static final TableFormat VFT_DEFAULT_CHANNEL_STATISTICS_PROPERTIES;
  public static final TableFormat VFT_CHANNEL_STATISTICS_PROPERTIES;
  public static final TableFormat VFT_STATISTICS_RESULT;
  static
  {
    FORMAT.resetAllowedRecords();

    // The channel name must be at least one character long and must pass the name syntax
    // validator.
    FORMAT.addField(FieldFormat.create("<" + F_NAME + "><S><D=" + Lsres.get().getString("spcChannelName") + "><F=NK><V=<L=1 " + Integer.MAX_VALUE + ">>")
        .addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR));

    FORMAT.addField("<" + F_VARIABLE + "><S><F=E><D=" + Cres.get().getString(F_VARIABLE) + "><I=" + "fi_variable" + ">");

    // Editing format for channel settings: the name is the key field, and the table key validator
    // rejects rows that share a name; each row's nested properties table defaults to a default
    // StatisticsChannelProperties table.
    VFT_CHANNEL_STATISTICS_PROPERTIES = new TableFormat(true);
    VFT_CHANNEL_STATISTICS_PROPERTIES.addField(FORMAT.getField(F_NAME).clone().setKeyField(true));
    VFT_CHANNEL_STATISTICS_PROPERTIES.addField(FORMAT.getField(F_VARIABLE).clone());
    VFT_CHANNEL_STATISTICS_PROPERTIES.addField(FieldFormat.create("<" + F_PROPERTIES + "><T><F=N><D=" + Cres.get().getString(F_PROPERTIES) + "><I=" + "var_statistics" + ">")
        .setDefault(new StatisticsChannelProperties().toDataTable()));
    VFT_CHANNEL_STATISTICS_PROPERTIES.addTableValidator(new TableKeyFieldsValidator());
    // The default-format copy is taken before the binding is added, so only
    // VFT_CHANNEL_STATISTICS_PROPERTIES offers variable choices.
    VFT_DEFAULT_CHANNEL_STATISTICS_PROPERTIES = VFT_CHANNEL_STATISTICS_PROPERTIES.clone();
    String reference = F_VARIABLE + "#choices";
    String expression = "{utilities:variablesByMask({.:}, \"remote\")}";
    // The binding fills the choice list of the variable field by calling utilities:variablesByMask
    // on the current context.
    VFT_CHANNEL_STATISTICS_PROPERTIES.addBinding(reference, expression);

    // Result rows share the name and variable fields; results() puts the variable description into
    // the variable field when a context is given.
    VFT_STATISTICS_RESULT = new TableFormat(true);
    VFT_STATISTICS_RESULT.addField(FORMAT.getField(F_NAME));
    VFT_STATISTICS_RESULT.addField(FORMAT.getField(F_VARIABLE));
    VFT_STATISTICS_RESULT.addField('T', F_STATISTICS, Lsres.get().getString("spcStatistics"));
  }


  /**
   * Checks every row and throws on the first bad one: the variable must exist with a format; with
   * useKeyField and a non-null keyField, that field must exist in the variable's format; with
   * non-zero out-of-range handling, minValue must be below maxValue (min 10, max 10 is rejected).
   */
  public static void validateStatisticsProperties(Context context, DataTable statisticsProperties) throws ContextException
  {
    for (Iterator iterator = statisticsProperties.iterator(); iterator.hasNext(); )
    {
      DataRecord statisticsProperty = (DataRecord)iterator.next();
      String variable = statisticsProperty.getString(F_VARIABLE);
      String name = statisticsProperty.getString(F_NAME);
      VariableDefinition vd = context.getVariableDefinition(variable);
      // rec() takes the single record of the nested properties table.
      DataRecord propertiesRec = statisticsProperty.getDataTable(F_PROPERTIES).rec();
      if (vd == null || vd.getFormat() == null)
        throw new ContextException(MessageFormat.format(Cres.get().getString("conVarNotFound"), variable, context));
      boolean useKeyField = propertiesRec.getBoolean("useKeyField");
      String keyField = propertiesRec.getString("keyField");
      if (useKeyField && keyField != null && vd.getFormat().getField(keyField) == null)
        throw new ContextException(MessageFormat.format(Lsres.get().getString("spcVariableHasNoKeyField"), variable, keyField));
      StatisticsChannelProperties csp = new StatisticsChannelProperties(propertiesRec);
      if (csp.getOutOfRangeValuesHandling() != 0)
        if (csp.getMinValue() >= csp.getMaxValue())
          throw new ContextException(MessageFormat.format(Lsres.get().getString("spcContextMinMaxError"), vd.getDescription(), name));
    }
  }

  /**
   * Falls back to the raw variable name when con is null or the definition is missing; the missing
   * case is also logged.
   */
  public static String variableDescription(Context con, String variable)
  {
    String variableDescription = variable;
    if (con != null)
    {
      VariableDefinition vd = con.getVariableDefinition(variable);
      if (vd != null)
        variableDescription = vd.getDescription();
      else
        LOGGER.warn(con.getPath() + ": can't find variable definition: '" + variable);
    }
    return variableDescription;
  }

  /**
   * Returns the smaller of the device and variable periods, e.g. device 60000 and variable 5000
   * give 5000; with no variable period, the device period is used.
   */
  private static long minimalSyncPeriodOf(String variable, DefaultDeviceContext deviceContext)
  {
    long deviceSyncPeriod = deviceContext.getGenericProperties().getSyncPeriod();
    Long variableSyncPeriod = deviceContext.getSynchronizationOptions(variable).getSyncPeriod();
    return variableSyncPeriod == null ? deviceSyncPeriod : Math.min(deviceSyncPeriod, variableSyncPeriod.longValue());
  }

  /**
   * Rewrites each date's value in place in the same map: the resolver is loaded with that value,
   * and the expression is evaluated through the "statistics" schema. Putting to an existing key
   * while iterating keySet does not change the map's structure. The resolver is unregistered after
   * the loop.
   */
  private static Map<Date, Number> evaluateStatisticsExpression(Expression expression, Evaluator evaluator, Map<Date, Number> statsResult) 
  		throws SyntaxErrorException, EvaluationException
  {
	  StatisticsReferenceResolver resolver = new StatisticsReferenceResolver();
	  evaluator.setResolver("statistics", resolver);
	  for (Date date : statsResult.keySet())
	  {
		resolver.setResult(statsResult.get(date));
		Number evaluatedNumber = evaluator.evaluateToNumber(expression);
		statsResult.put(date, evaluatedNumber);
	  }
	  evaluator.setResolver("statistics", null);
	  return statsResult;
  }

  /**
   * Answers every reference with the current number, whatever the reference names.
   */
  private static class StatisticsReferenceResolver extends AbstractReferenceResolver
  {
    Number result;
    
    public void setResult(Number result)
    {
      this.result = result;
    }

    @Override
    public Object resolveReference(Reference ref, EvaluationEnvironment environment)	throws SyntaxErrorException, EvaluationException, ContextException
    {
      return result;
    } 
  }  
  
  /**
   * Text of an expression made of a bare "statistics" reference; evaluated by
   * evaluateStatisticsExpression, it returns each value unchanged.
   */
  public static final String SCHEMA_STATISTICS_EXPRESSION;
  static
  {
    Reference reference = new Reference();
    reference.setSchema("statistics");
    SCHEMA_STATISTICS_EXPRESSION = new Expression(reference).getText();
    
  }

  /**
   * Iteration order of this map sets the row order of every table produced here.
   */
  private final Map<NameAndVariable, Statistics> nameAndVariableToStats = new LinkedHashMap<NameAndVariable, Statistics>();

  private String contextPath;

  public ContextStatistics(String contextPath, DataTable deviceStatistics)
  {
    init(contextPath, deviceStatistics);
  }

  /**
   * Rebuilds the map from the table; a null table leaves it empty. Any exception is logged rather
   * than thrown, so a failing record leaves the map holding only the records read before it.
   */
  public void init(String contextPath, DataTable contextStatistics)
  {
    try
    {
      this.contextPath = contextPath;
      nameAndVariableToStats.clear();
      if (contextStatistics == null)
        return;
      for (DataRecord rec : contextStatistics)
      {
        Statistics stats = new Statistics(rec);
        NameAndVariable nameAndVariable = new NameAndVariable(rec.getString(F_NAME), rec.getString(F_VARIABLE));
        nameAndVariableToStats.put(nameAndVariable, stats);
      }
      moveTo(contextPath);
    }
    catch (Exception e)
    {
      LOGGER.error(contextPath + ": initialization error:" + e.getMessage(), e);
    }
  }

  /**
   * Returns true if any channel's Statistics.update reports a changed storage format. All samples
   * are collected before any channel is updated, so an exception from one channel's expression
   * skips the update for every channel of the variable; that case is logged and returns false.
   */
  public boolean update(String variable, DataTable value, CallerController<ServerCallerData> callerController, Date date)
  {
    Map<NameAndVariable, Statistics> statisticsByNameAndVariable = statisticsFor(variable);
    boolean hasStatistics = statisticsByNameAndVariable.size() > 0;
    boolean someDbFormatIsChanged = false;
    if (hasStatistics)
    {
      Set<NameAndVariable> nameAndVariables = statisticsByNameAndVariable.keySet();
      Map<NameAndVariable, Map<String, Number>> valuesByNameAndVariable = prepareEmptyValuesByNameAndVariable(nameAndVariables);
      try
      {
        for (NameAndVariable vf : nameAndVariables)
        {
          StatisticsChannelProperties properties = statisticsByNameAndVariable.get(vf).getProperties();
          Expression channelExpression = new Expression(properties.getExpression());
          // Keyed mode takes one sample per record, keyed by the record key string built from the
          // configured key field, or from the record index i when there is no key field.
          if (properties.isUseKeyField())
          {
            for (int i = 0; i < value.getRecordCount(); i++)
            {
              Evaluator evaluator = valueEvaluator(callerController, value, i);
              Object sample = evaluator.evaluate(channelExpression);
              Number number = Util.convertToNumber(sample, false, true);
              String key = DataTableUtils.createRecordKeyString(value.getRecord(i), i, properties.getKeyFieldOrNull());
              valuesByNameAndVariable.get(vf).put(key, number);
            }
          }
          else
          {
            // Unkeyed mode takes one sample from the whole value, with no default row, keyed from
            // the first record. An empty value produces no sample, but the channel still receives
            // its empty map.
            if (value.getRecordCount() > 0)
            {
              Evaluator evaluator = valueEvaluator(callerController, value, null);
              Object sample = evaluator.evaluate(channelExpression);
              Number number = Util.convertToNumber(sample, false, true);
              String key = DataTableUtils.createRecordKeyString(value.rec(), 0, null);
              valuesByNameAndVariable.get(vf).put(key, number);
            }
          }
        }
        someDbFormatIsChanged = updateStatistics(statisticsByNameAndVariable, valuesByNameAndVariable, date);
      }
      catch (Exception e)
      {
        LOGGER.info(contextPath + ": can't update statistics", e);
      }
    }
    return someDbFormatIsChanged;
  }

  /**
   * A null variable refreshes every channel. Using |= keeps the loop going after the first change,
   * so all channels get the new period.
   */
  public boolean updateSyncPeriodFor(String variable, DefaultDeviceContext deviceContext)
  {
    Map<NameAndVariable, Statistics> variableStatistics = variable == null ? nameAndVariableToStats : statisticsFor(variable);
    boolean changed = false;
    for (NameAndVariable nv : variableStatistics.keySet())
    {
      long variableSyncPeriod = minimalSyncPeriodOf(nv.variable, deviceContext);
      changed |= nameAndVariableToStats.get(nv).setSyncPeriod(variableSyncPeriod);
    }
    return changed;
  }

  /**
   * Returns the first channel in insertion order with this name, or null if none has it.
   */
  public Statistics getChannelStatistics(String name)
  {
    for (NameAndVariable nv : nameAndVariableToStats.keySet())
      if (Util.equals(nv.name, name))
        return nameAndVariableToStats.get(nv);
    return null;
  }

  public DataTable getStatisticsProperties()
  {
    DataTable resultTable = new DataTable(VFT_CHANNEL_STATISTICS_PROPERTIES);
    for (NameAndVariable nv : nameAndVariableToStats.keySet())
      resultTable.addRecord(new Object[]{nv.name, nv.variable, nameAndVariableToStats.get(nv).getProperties().toDataTable()});
    return resultTable;
  }

  /**
   * Reconciles by set difference; e.g. existing {(a,x),(b,y)} and new {(b,y),(c,z)} remove (a,x),
   * update (b,y) and add (c,z). Removals run first, so the update loop touches only kept entries;
   * additions run last, so new channels are not updated twice.
   */
  public void setStatisticsProperties(DataTable statisticsProperties) throws ContextException
  {
    Set<NameAndVariable> entriesToRemove = new HashSet<NameAndVariable>(nameAndVariableToStats.keySet());
    // A HashSet collapses rows with the same name and variable into one entry.
    Set<NameAndVariable> entriesToAdd = namesAndVariablesOf(statisticsProperties);
    for (Iterator<NameAndVariable> iEntriesToAdd = entriesToAdd.iterator(); iEntriesToAdd.hasNext(); )
    {
      NameAndVariable entry = iEntriesToAdd.next();
      if (entriesToRemove.contains(entry))
      {
        iEntriesToAdd.remove();      	
        // Removing a freshly built instance works because lookup goes by NameAndVariable equality,
        // not identity.
        entriesToRemove.remove(new NameAndVariable(entry.name, entry.variable));
      }
    }

    for (NameAndVariable entryToRemove : entriesToRemove)
    {
      nameAndVariableToStats.get(entryToRemove).destroy();
      nameAndVariableToStats.remove(entryToRemove);
    }

    for (NameAndVariable entryToUpdate : nameAndVariableToStats.keySet())
    {
      DataTableQuery propertiesByNameAndVariable = new DataTableQuery(new QueryCondition[]{new QueryCondition(F_VARIABLE, entryToUpdate.variable), new QueryCondition(F_NAME, entryToUpdate.name)});
      DataRecord props = statisticsProperties.select(propertiesByNameAndVariable);
      if (props != null)
        nameAndVariableToStats.get(entryToUpdate).applyProperties(new StatisticsChannelProperties(props.getDataTable(F_PROPERTIES).rec()));
      else
        LOGGER.error(contextPath + ": can't find entry to modify settings in statisticsProperties: " + entryToUpdate);
    }

    for (NameAndVariable entryToAdd : entriesToAdd)
    {
      DataRecord props = statisticsProperties.select(new DataTableQuery(new QueryCondition[]{new QueryCondition(F_NAME, entryToAdd.name), new QueryCondition(F_VARIABLE, entryToAdd.variable)}));
      if (props != null)
      {
        String statsId = statsId(entryToAdd.name, entryToAdd.variable);
        StatisticsChannelProperties properties = new StatisticsChannelProperties(props.getDataTable(F_PROPERTIES).rec());
        addStatisticsChannel(entryToAdd, statsId, properties);
      }
      else
      {
        LOGGER.error(contextPath + ": can't find entry to add in statisticsProperties: " + entryToAdd);
      }
    }
  }

  /**
   * The channel is replaced only when it is missing or its id or properties differ; otherwise the
   * existing Statistics stays.
   */
  public void addStatisticsChannel(String channelName, String variable, StatisticsChannelProperties properties)
  {
    String statsId = statsId(channelName, variable);
    addStatisticsChannel(new NameAndVariable(channelName, variable), statsId, properties);
  }

  /**
   * Removes every channel with this name, whatever its variable, through the iterator so the loop
   * does not fail with a ConcurrentModificationException; each is destroyed after leaving the map.
   */
  public void removeStatisticsChannel(String channelName)
  {
    for (Iterator<NameAndVariable> iterator = nameAndVariableToStats.keySet().iterator(); iterator.hasNext(); )
    {
      NameAndVariable nameAndVariable = iterator.next();
      if (Util.equals(nameAndVariable.name, channelName))
      {
        Statistics statistics = nameAndVariableToStats.get(nameAndVariable);
        iterator.remove();
        statistics.destroy();
      }
    }
  }

  /**
   * Lists only channels marked showInStatus. Keyed channels aggregate over the keys present in the
   * variable's current value; if reading that value fails, the row falls back to the unkeyed
   * aggregate and the raw variable name.
   */
  public DataTable results(Context con)
  {
    DataTable result = new DataTable(VFT_STATISTICS_RESULT);
    for (NameAndVariable nv : nameAndVariableToStats.keySet())
    {
      Statistics stats = nameAndVariableToStats.get(nv);
      if (stats.getProperties().isShowInStatus())
        try
        {
          if (stats.getProperties().isUseKeyField())
          {
          	DataTable variableValue = con.getVariable(nv.variable, Server.getCallerController());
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
            result.addRecord(new Object[]{nv.name, variableDescription(con, nv.variable), stats.getAggregatedStats(currentValueKeys)});
          }
          else
          {
            result.addRecord(new Object[]{nv.name, variableDescription(con, nv.variable), stats.getAggregatedStats()});
          }
        }
        catch (ContextException e)
        {
          LOGGER.warn(contextPath + ": can't get current keys for variable: " + nv);
          result.addRecord(new Object[]{nv.name, nv.variable, stats.getAggregatedStats()});
        }
    }
    return result;
  }

  public DataTable rawResults()
  {
    return rawResults(null);
  }

  /**
   * Lists every channel, whether or not it is marked showInStatus; with a null context, the raw
   * variable names are shown.
   */
  public DataTable rawResults(Context con)
  {
    DataTable result = new DataTable(VFT_STATISTICS_RESULT);
    for (NameAndVariable nv : nameAndVariableToStats.keySet())
    {
      Statistics stats = nameAndVariableToStats.get(nv);
      result.addRecord(new Object[]{nv.name, variableDescription(con, nv.variable), stats.getRawStats()});
    }
    return result;
  }
  
  /**
   * Throws IllegalStateException for an unknown channel name; otherwise raw values grouped from
   * fromDate are passed through the expression date by date.
   */
  public Map<Date, Number> getStatistics(String channel, String key, Expression expression, Evaluator evaluator, Date fromDate, int grouping, int aggregation, int changeType) 
		  throws IOException, SyntaxErrorException, EvaluationException
  {
    Statistics stats = getChannelStatistics(channel);
    if (stats == null)
      throw new IllegalStateException("Can not find statistics channel: " + channel);
    Map<Date, Number> statsResult = stats.getRawStats(key, fromDate, grouping, aggregation, changeType);
    return evaluateStatisticsExpression(expression, evaluator, statsResult);
  }

  /**
   * Returns a new map, so callers may change it without touching the channel set, though the
   * Statistics objects are shared.
   */
  public Map<NameAndVariable, Statistics> statisticsFor(String variableName)
  {
    Map<NameAndVariable, Statistics> variableStatistics = new LinkedHashMap<NameAndVariable, Statistics>();
    for (NameAndVariable nv : nameAndVariableToStats.keySet())
      if (Util.equals(nv.variable, variableName))
      {
	variableStatistics.put(nv, nameAndVariableToStats.get(nv));
      }
    return variableStatistics;
  }

  /**
   * Writes each channel's stored state plus its name and variable in FORMAT, the shape that init
   * and the constructor read back.
   */
  public DataTable toDataTable()
  {
    DataTable result = new DataTable(FORMAT);
    for (NameAndVariable nv : nameAndVariableToStats.keySet())
    {
      DataRecord rec = result.addRecord();
      Statistics stats = nameAndVariableToStats.get(nv);
      stats.fillDataRecord(rec);
      rec.setValue(F_VARIABLE, nv.variable);
      rec.setValue(F_NAME, nv.name);
    }
    return result;
  }

  /**
   * Re-ids every channel only when the path actually changes; e.g. path "a.b", variable "temp" and
   * name "avg" give "a.b.temp.avg".
   */
  public void moveTo(String newPath)
  {
    if (!Util.equals(contextPath, newPath))
    {
      this.contextPath = newPath;
      for (NameAndVariable nv : nameAndVariableToStats.keySet())
        nameAndVariableToStats.get(nv).moveTo(statsId(nv.name, nv.variable));
    }
  }

  /**
   * Destroys each Statistics but leaves them in the map.
   */
  public void destroy()
  {
    for (NameAndVariable vf : nameAndVariableToStats.keySet())
      nameAndVariableToStats.get(vf).destroy();
  }

  /**
   * Every channel key has a values map here because prepareEmptyValuesByNameAndVariable created
   * one for each.
   */
  private boolean updateStatistics(Map<NameAndVariable, Statistics> variableStatistics, Map<NameAndVariable, Map<String, Number>> valuesByVariableField, Date date)
  {
    boolean someDbDefIsChanged = false;
    for (NameAndVariable vf : variableStatistics.keySet())
    {
      Map<String, Number> values = valuesByVariableField.get(vf);
      Statistics stats = variableStatistics.get(vf);
      someDbDefIsChanged |= stats.update(values, date);
    }
    return someDbDefIsChanged;
  }

  private String statsId(String name, String variable)
  {
    return contextPath + "." + variable + "." + name;
  }

  private Map<NameAndVariable, Map<String, Number>> prepareEmptyValuesByNameAndVariable(Set<NameAndVariable> nameAndVariables)
  {
    Map<NameAndVariable, Map<String, Number>> valuesByVariableField = new LinkedHashMap<NameAndVariable, Map<String, Number>>();
    for (NameAndVariable vf : nameAndVariables)
      valuesByVariableField.put(vf, new LinkedHashMap<String, Number>());
    return valuesByVariableField;
  }

  private void addStatisticsChannel(NameAndVariable nameAndVariable, String statsId, StatisticsChannelProperties properties)
  {
    Statistics stats = nameAndVariableToStats.get(nameAndVariable);
    boolean statisticsNotPresent = (stats == null || !Util.equals(statsId, stats.getId()) || !Util.equals(properties, stats.getProperties()));
    if (statisticsNotPresent)
      nameAndVariableToStats.put(nameAndVariable, new Statistics(statsId, properties));
  }

  /**
   * The default table and row let the channel expression refer to fields of the new value without
   * naming a table; a null row is used for the unkeyed sample.
   */
  private Evaluator valueEvaluator(CallerController<ServerCallerData> callerController, DataTable defaultTable, Integer defaultRow)
  {
    DefaultReferenceResolver resolver = new DefaultReferenceResolver();
    resolver.setCallerController(callerController);
    resolver.setContextManager(Server.getContextManager());
    resolver.setDefaultTable(defaultTable);
    resolver.setDefaultRow(defaultRow);
    return new Evaluator(resolver);
  }

  private Set<NameAndVariable> namesAndVariablesOf(DataTable statisticsProperties)
  {
    Set<NameAndVariable> result = new HashSet<NameAndVariable>();
    for (DataRecord p : statisticsProperties)
      result.add(new NameAndVariable(p.getString(F_NAME), p.getString(F_VARIABLE)));
    return result;
  }
}
