/*
 * Defines the settings of one statistics channel as a bean over the shared table format built in
 * the static block. Each F_ constant names a format field and matches a private property of the
 * same name. Bindings hide or disable dependent fields, and a table validator checks the value
 * range. getRrdMinValue, getRrdMaxValue and the DsType choices put the settings in rrd4j terms.
 * scaleArchivesLength rescales the six archive lengths together, and equals and hashCode cover all
 * 26 properties declared here.
 */
package com.renretec.linkserver.statistics;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.TableExpressionValidator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;

import org.rrd4j.DsType;

/**
 * Bean wrapper.
 */
public class ChannelProperties extends AggreGateBean
{
  /**
   * Field names serve both as keys in FORMAT and inside binding expressions, where they appear in
   * braces such as {useKeyField}.
   */
  public static final String F_EXPRESSION = "expression";
  
  public static final String F_NULL_VALUES_PROCESSING = "nullValuesProcessing";
  
  public static final String F_MIN_VALUE = "minValue";
  
  public static final String F_MAX_VALUE = "maxValue";
  
  public static final String F_AVERAGE = "average";
  
  public static final String F_OUT_OF_RANGE_VALUES_HANDLING = "outOfRangeValuesHandling";
  
  public static final String F_MINIMUM = "minimum";
  
  public static final String F_MAXIMUM = "maximum";
  
  public static final String F_TOTAL = "total";
  
  public static final String F_FIRST = "first";
  
  public static final String F_LAST = "last";
  
  public static final String F_STORAGE = "storage";
  
  public static final String F_STEP = "step";
  
  public static final String F_KEY_FIELD = "keyField";
  
  public static final String F_USE_KEY_FIELD = "useKeyField";
  
  public static final String F_XFF = "xff";
  
  public static final String F_HEARTBEAT = "heartbeat";
  
  public static final String F_TYPE = "type";
  
  public static final String F_MINUTELY_STATS = "minutelyStats";
  
  public static final String F_HOURLY_STATS = "hourlyStats";
  
  public static final String F_DAILY_STATS = "dailyStats";
  
  public static final String F_WEEKLY_STATS = "weeklyStats";
  
  public static final String F_MONTHLY_STATS = "monthlyStats";
  
  public static final String F_YEARLY_STATS = "yearlyStats";
  
  public static final String F_PROTECT_STATISTICS = "protectStatistics";
  
  public static final String F_TIMESTAMP_EXPRESSION = "timestampExpression";
  /**
   * Codes for the two handling selectors: nullValuesProcessing offers only DISCARD and
   * TREAT_AS_ZERO, while outOfRangeValuesHandling offers DO_NOTHING, DISCARD and NORMALIZE, so the
   * value 1 means DISCARD in both.
   */
  public static final int DO_NOTHING = 0;
  public static final int DISCARD = 1;
  public static final int TREAT_AS_ZERO = 2;
  public static final int NORMALIZE = 3;
  
  /**
   * Selection values of the storage field; STANDARD_STORAGE matches the field default of 0.
   */
  public static final int STANDARD_STORAGE = 0;
  public static final int MAPPED_STORAGE = 1;
  public static final int MEMORY_STORAGE = 2;
  public static final int NOSQL_STORAGE = 3;

  /**
   * Step in milliseconds, default 60000 (one minute), lower bound 1; it is editable only while
   * protectStatistics is false, per the binding at the end of the static block.
   */
  static final FieldFormat<Long> FF_STEP =
      FieldFormat.create(ChannelProperties.F_STEP, 'L', Lsres.get().getString("spcStep"), 60000l).setEditor("period").setEditorOptions(LongFieldFormat.encodePeriodEditorOptions(1, 1)).addValidator(new LimitsValidator(1l, Long.MAX_VALUE)).
      setHelp(Lsres.get().getString("spcChangingThisValueResetsStatistics")).setGroup(Lsres.get().getString("spcAdvancedProperties"));
  /**
   * Heartbeat in milliseconds, default 0 with a lower bound of 0, edited with the same period
   * editor as the archive lengths.
   */
  public static FieldFormat<Long> FF_HEARTBEAT =
      FieldFormat.create(ChannelProperties.F_HEARTBEAT, 'L', Lsres.get().getString("spcHeartbeat"), 0l).addValidator(new LimitsValidator(0l, Long.MAX_VALUE)).setHelp(Lsres.get().getString("spcHeartbeatHelp")).setGroup(Lsres.get().getString("spcAdvancedProperties")).setEditor("period");
  /**
   * Defaults to true, which through the bindings below keeps step and xff disabled until it is
   * cleared.
   */
  public static final FieldFormat<Boolean> FF_PROTECT_STATISTICS =
      FieldFormat.create(ChannelProperties.F_PROTECT_STATISTICS, 'B', Lsres.get().getString("spcProtectStatistics"), true, Lsres.get().getString("spcAdvancedProperties")).setHelp(Lsres.get().getString("spcProtectStatisticsHelp"));
  /**
   * Expression field with default {#timestamp}; it alone among these fields calls
   * setDefaultOverride(true).
   */
  public static final FieldFormat<String> FF_TIMESTAMP_EXPRESSION =
      FieldFormat.create(ChannelProperties.F_TIMESTAMP_EXPRESSION, 'S', Lsres.get().getString("spcTimestampExpression"), "{#timestamp}", true, Lsres.get().getString("spcAdvancedProperties")).setDefaultOverride(true).setEditor("expression").setHelp(Lsres.get().getString("spcTimestampExpressionHelp"));
  /**
   * Shared by every instance built with the no-argument, String, Expression or DataRecord
   * constructor; the static block fills it once at class load, and fields appear in the order of
   * the addField calls.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);

  static
  {
    // Built from an encoded descriptor string that gives the name, type S, the description and the
    // expression editor.
    FORMAT.addField(FieldFormat.create("<" + F_EXPRESSION + "><S><D=" + Cres.get().getString("expression") + "><E=" + "expression" + ">"));
    // Editor options are computed only when a 'parent' resolver is available; otherwise the
    // binding yields null.
    FORMAT.addBinding("expression#options", "hasResolver('parent') ? expressionEditorOptions({.:}, {parent/variable}, 1) : null");
    FORMAT.addField(FieldFormat.create(F_USE_KEY_FIELD, 'B', Lsres.get().getString("spcUseKeyField"), false));
    FORMAT.addField(FieldFormat.create(F_KEY_FIELD, 'S', Lsres.get().getString("spcKeyField"), null, true).setHelp(Lsres.get().getString("spcKeyFieldHelp")));
    // The key field is hidden while useKeyField is false; getKeyFieldOrNull applies the same rule
    // in code.
    FORMAT.addBinding(F_KEY_FIELD + "#hidden", "!{" + F_USE_KEY_FIELD + "}");
    // Null handling defaults to DISCARD; DO_NOTHING and NORMALIZE are not offered for this field.
    FORMAT.addField(FieldFormat.create(F_NULL_VALUES_PROCESSING, 'I', Lsres.get().getString("spcNullValuesProcessing"), DISCARD).addSelectionValue(DISCARD, Lsres.get().getString("spcDiscard")).addSelectionValue(TREAT_AS_ZERO, Lsres.get().getString("spcTreatAsZero")));
    FORMAT.addField(FieldFormat.create(F_OUT_OF_RANGE_VALUES_HANDLING, 'I', Lsres.get().getString("spcOutOfRangeValuesHandling"), DO_NOTHING).addSelectionValue(DO_NOTHING, Lsres.get().getString("spcDoNothing")).addSelectionValue(DISCARD, Lsres.get().getString("spcDiscard")).addSelectionValue(NORMALIZE, Lsres.get().getString("spcNormalize")));
    FORMAT.addField(FieldFormat.create(F_MIN_VALUE, 'E', Lsres.get().getString("spcMinValue"), 0.0));
    // Both limits are hidden when handling is DO_NOTHING (0), the same case in which
    // getRrdMinValue and getRrdMaxValue return NaN instead of them.
    FORMAT.addBinding(F_MIN_VALUE + "#hidden", "{" + F_OUT_OF_RANGE_VALUES_HANDLING + "} == 0");
    FORMAT.addField(FieldFormat.create(F_MAX_VALUE, 'E', Lsres.get().getString("spcMaxValue"), 1.0));
    FORMAT.addBinding(F_MAX_VALUE + "#hidden", "{" + F_OUT_OF_RANGE_VALUES_HANDLING + "} == 0");
    // Storage defaults to 0, which is STANDARD_STORAGE.
    FORMAT.addField(FieldFormat.create(F_STORAGE, 'I', Lsres.get().getString("spcStorage"), 0).addSelectionValue(STANDARD_STORAGE, Lsres.get().getString("spcStandardStorage")).addSelectionValue(MAPPED_STORAGE, Lsres.get().getString("spcMappedStorage"))
        .addSelectionValue(MEMORY_STORAGE, Lsres.get().getString("spcMemoryStorage")).addSelectionValue(NOSQL_STORAGE, Lsres.get().getString("confNoSQLStorage")));
    // Type choices are the rrd4j data source types, stored under their toString names, with GAUGE
    // as the default.
    FORMAT.addField(FieldFormat.create(F_TYPE, 'S', Lsres.get().getString("spcType"), DsType.GAUGE.toString()).addSelectionValue(DsType.GAUGE.toString(), Cres.get().getString("changeTypeGauge"))
        .addSelectionValue(DsType.COUNTER.toString(), Cres.get().getString("changeTypeCounter"))
        .addSelectionValue(DsType.DERIVE.toString(), Cres.get().getString("changeTypeDerive"))
        .addSelectionValue(DsType.ABSOLUTE.toString(), Cres.get().getString("changeTypeAbsolute")));
    // Aggregation flags: average, minimum and maximum default to true; total, first and last
    // default to false.
    FORMAT.addField(FieldFormat.create(F_AVERAGE, 'B', Lsres.get().getString("spcAverage"), true).setGroup(Cres.get().getString("aggregation")));
    FORMAT.addField(FieldFormat.create(F_MINIMUM, 'B', Lsres.get().getString("spcMinimum"), true).setGroup(Cres.get().getString("aggregation")));
    FORMAT.addField(FieldFormat.create(F_MAXIMUM, 'B', Lsres.get().getString("spcMaximum"), true).setGroup(Cres.get().getString("aggregation")));
    FORMAT.addField(FieldFormat.create(F_TOTAL, 'B', Lsres.get().getString("spcTotal"), false).setGroup(Cres.get().getString("aggregation")));
    FORMAT.addField(FieldFormat.create(F_FIRST, 'B', Lsres.get().getString("spcFirst"), false).setGroup(Cres.get().getString("aggregation")));
    FORMAT.addField(FieldFormat.create(F_LAST, 'B', Lsres.get().getString("spcLast"), false).setGroup(Cres.get().getString("aggregation")));
    // Archive lengths in milliseconds, each with a lower bound of two of its own units: minutely
    // defaults to 1 hour (3600000) with a minimum of 2 minutes (120000), hourly 1 day and 2 hours,
    // daily 30 days and 2 days, weekly 90 days and 14 days, monthly 365 days and 60 days, yearly
    // 3650 days and 730 days.
    FORMAT.addField(FieldFormat.create(F_MINUTELY_STATS, 'L', Lsres.get().getString("spcMinutely"), 60l * 60l * 1000l, true).setGroup(Lsres.get().getString("spcStoragePeriods")).setEditor("period")
        .setEditorOptions(LongFieldFormat.encodePeriodEditorOptions(2, 3)).addValidator(new LimitsValidator(Long.valueOf(2l * 60l * 1000l), Long.MAX_VALUE)));
    FORMAT.addField(FieldFormat.create(F_HOURLY_STATS, 'L', Lsres.get().getString("spcHourly"), 24l * 60l * 60l * 1000l, true).setGroup(Lsres.get().getString("spcStoragePeriods")).setEditor("period")
        .setEditorOptions(LongFieldFormat.encodePeriodEditorOptions(3, 4)).addValidator(new LimitsValidator(Long.valueOf(2l * 60l * 60l * 1000l), Long.MAX_VALUE)));
    FORMAT.addField(FieldFormat.create(F_DAILY_STATS, 'L', Lsres.get().getString("spcDaily"), 30l * 24l * 60l * 60l * 1000l, true).setGroup(Lsres.get().getString("spcStoragePeriods")).setEditor("period")
        .setEditorOptions(LongFieldFormat.encodePeriodEditorOptions(4, 6)).addValidator(new LimitsValidator(Long.valueOf(2l * 24l * 60l * 60l * 1000l), Long.MAX_VALUE)));
    FORMAT.addField(FieldFormat.create(F_WEEKLY_STATS, 'L', Lsres.get().getString("spcWeekly"), 90l * 24l * 60l * 60l * 1000l, true).setGroup(Lsres.get().getString("spcStoragePeriods")).setEditor("period")
        .setEditorOptions(LongFieldFormat.encodePeriodEditorOptions(5, 8)).addValidator(new LimitsValidator(Long.valueOf(2l * 7l * 24l * 60l * 60l * 1000l), Long.MAX_VALUE)));
    FORMAT.addField(FieldFormat.create(F_MONTHLY_STATS, 'L', Lsres.get().getString("spcMonthly"), 365l * 24l * 60l * 60l * 1000l, true).setGroup(Lsres.get().getString("spcStoragePeriods")).setEditor("period")
        .setEditorOptions(LongFieldFormat.encodePeriodEditorOptions(6, 8)).addValidator(new LimitsValidator(Long.valueOf(2l * 30l * 24l * 60l * 60l * 1000l), Long.MAX_VALUE)));
    // The yearly default, 10 * 365 days, is 315360000000 ms; the l suffixes keep every product in
    // long arithmetic.
    FORMAT.addField(FieldFormat.create(F_YEARLY_STATS, 'L', Lsres.get().getString("spcYearly"), 10l * 365l * 24l * 60l * 60l * 1000l, true).setGroup(Lsres.get().getString("spcStoragePeriods")).setEditor("period")
        .setEditorOptions(LongFieldFormat.encodePeriodEditorOptions(8, 8)).addValidator(new LimitsValidator(Long.valueOf(2l * 365l * 24l * 60l * 60l * 1000l), Long.MAX_VALUE)));
    FORMAT.addField(FF_TIMESTAMP_EXPRESSION);
    FORMAT.addField(FF_PROTECT_STATISTICS);
    FORMAT.addField(FF_STEP);
    // xff defaults to 0.9 and is limited to 0.0 through 0.999, so a value of 1.0 is rejected.
    final FieldFormat<Float> xff = FieldFormat.create(F_XFF, 'F', Lsres.get().getString("spcXff"), 0.9f).addValidator(new LimitsValidator(0.0f, 0.999f)).setHelp(Lsres.get().getString("spcChangingThisValueResetsStatistics")).
        setGroup(Lsres.get().getString("spcAdvancedProperties"));
    FORMAT.addField(xff);
    FORMAT.addField(FF_HEARTBEAT);
    // Step and xff become read-only while protectStatistics is set, which is its default.
    FORMAT.addBinding(F_STEP + "#enabled", "!{" + F_PROTECT_STATISTICS + "}");
    FORMAT.addBinding(F_XFF + "#enabled", "!{" + F_PROTECT_STATISTICS + "}");
    // Rejects a record unless minValue is strictly below maxValue, so equal limits fail too; it
    // does not check outOfRangeValuesHandling, so the limits must satisfy it even while hidden.
    // The defaults 0.0 and 1.0 pass.
    FORMAT.addTableValidator(new TableExpressionValidator("{" + F_MIN_VALUE + "} < {" + F_MAX_VALUE + "} ? null : '" + Lsres.get().getString("spcMinMaxError") + "'"));
  }
  /**
   * Properties mirror the FORMAT fields one for one by name; the archive lengths, step and
   * heartbeat are in milliseconds.
   */
  private String expression;
  private int nullValuesProcessing;
  private int outOfRangeValuesHandling;
  private Double minValue;
  private Double maxValue;
  private boolean average;
  private boolean minimum;
  private boolean maximum;
  private boolean total;
  private boolean first;
  private boolean last;
  private int storage;
  private String type;
  private Long minutelyStats;
  private Long hourlyStats;
  private Long dailyStats;
  private Long weeklyStats;
  private Long monthlyStats;
  private Long yearlyStats;
  private Long step;
  private String keyField;
  private boolean useKeyField;
  private Float xff;
  private Long heartbeat;
  private boolean protectStatistics;
  private String timestampExpression;

  /**
   * Binds the bean to the shared FORMAT.
   */
  public ChannelProperties()
  {
    super(FORMAT);
  }

  /**
   * Runs the no-argument constructor first, then assigns the expression.
   */
  public ChannelProperties(String expression)
  {
    this();
    this.expression = expression;
  }

  /**
   * Stores the expression in its string form; a null argument throws NullPointerException at
   * toString.
   */
  public ChannelProperties(Expression expression)
  {
    this();
    this.expression = expression.toString();
  }

  /**
   * Uses the shared FORMAT together with the given record.
   */
  public ChannelProperties(DataRecord data)
  {
    super(FORMAT, data);
  }

  /**
   * Lets a caller supply a format other than FORMAT.
   */
  public ChannelProperties(TableFormat tableFormat)
  {
    super(tableFormat);
  }

  /**
   * Multiplies each of the six archive lengths by multiplier in float arithmetic and truncates
   * toward zero with longValue; step is left unchanged. For example, minutelyStats 3600000 times
   * 1.5 gives 5400000. Every archive field must be non-null, since unboxing null throws
   * NullPointerException. A float holds 24 significant bits, so a product near the yearly default
   * of 315360000000 is rounded to a multiple of 32768.
   */
  public void scaleArchivesLength(float multiplier)
  {
    this.minutelyStats = new Float(minutelyStats * multiplier).longValue();
    this.hourlyStats = new Float(hourlyStats * multiplier).longValue();
    this.dailyStats = new Float(dailyStats * multiplier).longValue();
    this.weeklyStats = new Float(weeklyStats * multiplier).longValue();
    this.monthlyStats = new Float(monthlyStats * multiplier).longValue();
    this.yearlyStats = new Float(yearlyStats * multiplier).longValue();
  }

  /**
   * Compares only the 26 properties declared here, nothing from the superclass; the getClass test
   * means a subclass instance never equals a plain ChannelProperties. Double and Float are
   * compared with equals, so NaN matches NaN while 0.0 and -0.0 differ.
   */
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false;

    ChannelProperties that = (ChannelProperties) o;

    if (nullValuesProcessing != that.nullValuesProcessing) return false;
    if (outOfRangeValuesHandling != that.outOfRangeValuesHandling) return false;
    if (average != that.average) return false;
    if (minimum != that.minimum) return false;
    if (maximum != that.maximum) return false;
    if (total != that.total) return false;
    if (first != that.first) return false;
    if (last != that.last) return false;
    if (storage != that.storage) return false;
    if (useKeyField != that.useKeyField) return false;
    if (protectStatistics != that.protectStatistics) return false;
    if (expression != null ? !expression.equals(that.expression) : that.expression != null) return false;
    if (minValue != null ? !minValue.equals(that.minValue) : that.minValue != null) return false;
    if (maxValue != null ? !maxValue.equals(that.maxValue) : that.maxValue != null) return false;
    if (type != null ? !type.equals(that.type) : that.type != null) return false;
    if (minutelyStats != null ? !minutelyStats.equals(that.minutelyStats) : that.minutelyStats != null) return false;
    if (hourlyStats != null ? !hourlyStats.equals(that.hourlyStats) : that.hourlyStats != null) return false;
    if (dailyStats != null ? !dailyStats.equals(that.dailyStats) : that.dailyStats != null) return false;
    if (weeklyStats != null ? !weeklyStats.equals(that.weeklyStats) : that.weeklyStats != null) return false;
    if (monthlyStats != null ? !monthlyStats.equals(that.monthlyStats) : that.monthlyStats != null) return false;
    if (yearlyStats != null ? !yearlyStats.equals(that.yearlyStats) : that.yearlyStats != null) return false;
    if (step != null ? !step.equals(that.step) : that.step != null) return false;
    if (keyField != null ? !keyField.equals(that.keyField) : that.keyField != null) return false;
    if (xff != null ? !xff.equals(that.xff) : that.xff != null) return false;
    if (heartbeat != null ? !heartbeat.equals(that.heartbeat) : that.heartbeat != null) return false;
    return timestampExpression != null ? timestampExpression.equals(that.timestampExpression) : that.timestampExpression == null;
  }

  public int hashCode()
  {
    // Folds the same 26 properties as equals with the multiplier 31, nulls adding 0 and booleans 1
    // or 0, so equal objects hash alike.
    int result = expression != null ? expression.hashCode() : 0;
    result = 31 * result + nullValuesProcessing;
    result = 31 * result + outOfRangeValuesHandling;
    result = 31 * result + (minValue != null ? minValue.hashCode() : 0);
    result = 31 * result + (maxValue != null ? maxValue.hashCode() : 0);
    result = 31 * result + (average ? 1 : 0);
    result = 31 * result + (minimum ? 1 : 0);
    result = 31 * result + (maximum ? 1 : 0);
    result = 31 * result + (total ? 1 : 0);
    result = 31 * result + (first ? 1 : 0);
    result = 31 * result + (last ? 1 : 0);
    result = 31 * result + storage;
    result = 31 * result + (type != null ? type.hashCode() : 0);
    result = 31 * result + (minutelyStats != null ? minutelyStats.hashCode() : 0);
    result = 31 * result + (hourlyStats != null ? hourlyStats.hashCode() : 0);
    result = 31 * result + (dailyStats != null ? dailyStats.hashCode() : 0);
    result = 31 * result + (weeklyStats != null ? weeklyStats.hashCode() : 0);
    result = 31 * result + (monthlyStats != null ? monthlyStats.hashCode() : 0);
    result = 31 * result + (yearlyStats != null ? yearlyStats.hashCode() : 0);
    result = 31 * result + (step != null ? step.hashCode() : 0);
    result = 31 * result + (keyField != null ? keyField.hashCode() : 0);
    result = 31 * result + (useKeyField ? 1 : 0);
    result = 31 * result + (xff != null ? xff.hashCode() : 0);
    result = 31 * result + (heartbeat != null ? heartbeat.hashCode() : 0);
    result = 31 * result + (protectStatistics ? 1 : 0);
    result = 31 * result + (timestampExpression != null ? timestampExpression.hashCode() : 0);
    return result;
  }

  public String getExpression()
  {
    return expression;
  }

  public void setExpression(String expression)
  {
    this.expression = expression;
  }

  public int getNullValuesProcessing()
  {
    return nullValuesProcessing;
  }

  public void setNullValuesProcessing(int nullValuesProcessing)
  {
    this.nullValuesProcessing = nullValuesProcessing;
  }

  public int getOutOfRangeValuesHandling()
  {
    return outOfRangeValuesHandling;
  }

  public void setOutOfRangeValuesHandling(int outOfRangeValuesHandling)
  {
    this.outOfRangeValuesHandling = outOfRangeValuesHandling;
  }

  /**
   * Returns NaN, which rrd4j reads as no limit, when handling is DO_NOTHING; otherwise returns
   * minValue, which may itself be null.
   */
  public Double getRrdMinValue()
  {
    return (outOfRangeValuesHandling == 0) ? Double.NaN : minValue;
  }

  public Double getMinValue()
  {
    return minValue;
  }

  public void setMinValue(Double minValue)
  {
    this.minValue = minValue;
  }

  /**
   * Same rule as getRrdMinValue, applied to the upper limit.
   */
  public Double getRrdMaxValue()
  {
    return (outOfRangeValuesHandling == 0) ? Double.NaN : maxValue;
  }

  public Double getMaxValue()
  {
    return maxValue;
  }

  public void setMaxValue(Double maxValue)
  {
    this.maxValue = maxValue;
  }

  public boolean isAverage()
  {
    return average;
  }

  public void setAverage(boolean average)
  {
    this.average = average;
  }

  public boolean isMinimum()
  {
    return minimum;
  }

  public void setMinimum(boolean minimum)
  {
    this.minimum = minimum;
  }

  public boolean isMaximum()
  {
    return maximum;
  }

  public void setMaximum(boolean maximum)
  {
    this.maximum = maximum;
  }

  public boolean isTotal()
  {
    return total;
  }

  public void setTotal(boolean total)
  {
    this.total = total;
  }

  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public Long getMinutelyStats()
  {
    return minutelyStats;
  }

  public void setMinutelyStats(Long minutelyStats)
  {
    this.minutelyStats = minutelyStats;
  }

  public Long getHourlyStats()
  {
    return hourlyStats;
  }

  public void setHourlyStats(Long hourlyStats)
  {
    this.hourlyStats = hourlyStats;
  }

  public Long getDailyStats()
  {
    return dailyStats;
  }

  public void setDailyStats(Long dailyStats)
  {
    this.dailyStats = dailyStats;
  }

  public Long getWeeklyStats()
  {
    return weeklyStats;
  }

  public void setWeeklyStats(Long weeklyStats)
  {
    this.weeklyStats = weeklyStats;
  }

  public Long getMonthlyStats()
  {
    return monthlyStats;
  }

  public void setMonthlyStats(Long monthlyStats)
  {
    this.monthlyStats = monthlyStats;
  }

  public Long getYearlyStats()
  {
    return yearlyStats;
  }

  public void setYearlyStats(Long yearlyStats)
  {
    this.yearlyStats = yearlyStats;
  }

  public int getStorage()
  {
    return storage;
  }

  public void setStorage(int storage)
  {
    this.storage = storage;
  }

  public Long getStep()
  {
    return step;
  }

  public void setStep(Long step)
  {
    this.step = step;
  }

  public String getKeyField()
  {
    return keyField;
  }

  public void setKeyField(String keyField)
  {
    this.keyField = keyField;
  }

  /**
   * Returns keyField only when useKeyField is set and the name is not the empty string, so an
   * empty name counts as no key.
   */
  public String getKeyFieldOrNull()
  {
    return (useKeyField && !Util.equals("", keyField)) ? keyField : null;
  }

  public boolean isUseKeyField()
  {
    return useKeyField;
  }

  public void setUseKeyField(boolean useKeyField)
  {
    this.useKeyField = useKeyField;
  }

  public Float getXff()
  {
    return xff;
  }

  public void setXff(Float xff)
  {
    this.xff = xff;
  }

  public boolean isFirst()
  {
    return first;
  }

  public void setFirst(boolean first)
  {
    this.first = first;
  }

  public boolean isLast()
  {
    return last;
  }

  public void setLast(boolean last)
  {
    this.last = last;
  }

  public Long getHeartbeat()
  {
    return heartbeat;
  }

  public void setHeartbeat(Long heartbeat)
  {
    this.heartbeat = heartbeat;
  }

  public boolean isProtectStatistics()
  {
    return protectStatistics;
  }

  public void setProtectStatistics(boolean protectStatistics)
  {
    this.protectStatistics = protectStatistics;
  }

  public String getTimestampExpression()
  {
    return timestampExpression;
  }

  public void setTimestampExpression(String timestampExpression)
  {
    this.timestampExpression = timestampExpression;
  }
}
