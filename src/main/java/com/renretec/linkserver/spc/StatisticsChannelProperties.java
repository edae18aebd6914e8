/*
 * Holds the settings of one statistics channel as a table bean. These cover the expression that
 * supplies values, how null and out-of-range values are handled, the storage kind, the data source
 * type, which aggregates to keep and how long each resolution is retained. The static FORMAT
 * declares every field with its default, selection list and limits, plus bindings that hide fields
 * and a table check that minValue is below maxValue. Each format field has a member of the same
 * name, and equals and hashCode cover every member, so a new field needs FORMAT, a member,
 * accessors and both methods. getRrdMinValue, getRrdMaxValue and getKeyFieldOrNull turn raw
 * settings into derived values.
 */
package com.renretec.linkserver.spc;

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

public class StatisticsChannelProperties extends AggreGateBean {

  /**
   * These names are spliced into the binding and validator expressions below as {name}, so
   * changing one here also changes those expressions.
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
  public static final String F_SHOW_IN_STATUS = "showInStatus";
  public static final String F_TYPE = "type";

  /**
   * Names of the retention period fields, one per resolution from minutes up to years.
   */
  public static final String F_MINUTELY_STATS = "minutelyStats";
  public static final String F_HOURLY_STATS = "hourlyStats";
  public static final String F_DAILY_STATS = "dailyStats";
  public static final String F_WEEKLY_STATS = "weeklyStats";
  public static final String F_MONTHLY_STATS = "monthlyStats";
  public static final String F_YEARLY_STATS = "yearlyStats";

  /**
   * Codes shared by nullValuesProcessing and outOfRangeValuesHandling, and each of those fields
   * offers only a subset of them in its selection list.
   */
  public static final int DO_NOTHING = 0;
  public static final int DISCARD = 1;
  public static final int TREAT_AS_ZERO = 2;
  public static final int NORMALIZE = 3;

  /**
   * Codes for the storage field, where STANDARD_STORAGE is the default.
   */
  public static final int STANDARD_STORAGE = 0;
  public static final int MAPPED_STORAGE = 1;
  public static final int MEMORY_STORAGE = 2;

  /**
   * The step field is package-private and built apart from FORMAT's block. Its default is 60000,
   * one minute in milliseconds, and values below 1 fail its limits validator.
   */
  static final FieldFormat<Long> FF_STEP = FieldFormat.create(F_STEP, 'L', Lsres.get().getString("spcStep"), 60000L).setEditor("period").setEditorOptions(LongFieldFormat.encodePeriodEditorOptions(1, 1)).addValidator(new LimitsValidator(1l, Long.MAX_VALUE)).setHelp(Lsres.get().getString("spcChangingThisValueResetsStatistics")).setGroup(Lsres.get().getString("spcAdvancedProperties"));

  public static final TableFormat FORMAT = new TableFormat(1, 1);

  static {
    // Declared from a single tag string instead of the name, type and description overload that
    // the other fields use.
    FORMAT.addField(FieldFormat.create("<" + F_EXPRESSION + "><S><D=" + Cres.get().getString("expression") + "><E=" + "expression" + ">"));
    FORMAT.addField(FieldFormat.create(F_USE_KEY_FIELD, 'B', Lsres.get().getString("spcUseKeyField"), false));
    FORMAT.addField(FieldFormat.create(F_KEY_FIELD, 'S', Lsres.get().getString("spcKeyField"), null, true).setHelp(Lsres.get().getString("spcKeyFieldHelp")));
    // Binds the key field's hidden property to !{useKeyField}, so it shows only while useKeyField
    // is true.
    FORMAT.addBinding(F_KEY_FIELD + "#" + "hidden", "!{" + F_USE_KEY_FIELD + "}");
    // The default 1 is DISCARD, and only DISCARD and TREAT_AS_ZERO are offered, not DO_NOTHING or
    // NORMALIZE.
    FORMAT.addField(FieldFormat.create(F_NULL_VALUES_PROCESSING, 'I', Lsres.get().getString("spcNullValuesProcessing"), 1).addSelectionValue(DISCARD, Lsres.get().getString("spcDiscard")).addSelectionValue(TREAT_AS_ZERO, Lsres.get().getString("spcTreatAsZero")));
    // The default 0 is DO_NOTHING, and TREAT_AS_ZERO is not offered for this field.
    FORMAT.addField(FieldFormat.create(F_OUT_OF_RANGE_VALUES_HANDLING, 'I', Lsres.get().getString("spcOutOfRangeValuesHandling"), 0).addSelectionValue(DO_NOTHING, Lsres.get().getString("spcDoNothing")).addSelectionValue(DISCARD, Lsres.get().getString("spcDiscard")).addSelectionValue(NORMALIZE, Lsres.get().getString("spcNormalize")));
    FORMAT.addField(FieldFormat.create(F_MIN_VALUE, 'F', Lsres.get().getString("spcMinValue"), 0f));
    // The min and max fields stay hidden while range handling is DO_NOTHING, which matches
    // getRrdMinValue and getRrdMaxValue ignoring them in that case.
    FORMAT.addBinding(F_MIN_VALUE + "#" + "hidden", "{" + F_OUT_OF_RANGE_VALUES_HANDLING + "} == " + DO_NOTHING);
    FORMAT.addField(FieldFormat.create(F_MAX_VALUE, 'F', Lsres.get().getString("spcMaxValue"), 1f));
    FORMAT.addBinding(F_MAX_VALUE + "#" + "hidden", "{" + F_OUT_OF_RANGE_VALUES_HANDLING + "} == " + DO_NOTHING);
    FORMAT.addField(FieldFormat.create(F_STORAGE, 'I', Lsres.get().getString("spcStorage"), STANDARD_STORAGE).addSelectionValue(STANDARD_STORAGE, Lsres.get().getString("spcStandardStorage")).addSelectionValue(MAPPED_STORAGE, Lsres.get().getString("spcMappedStorage")).addSelectionValue(MEMORY_STORAGE, Lsres.get().getString("spcMemoryStorage")));
    // The type is stored as the DsType name string, GAUGE by default, so stored values compare
    // against DsType.toString results rather than the enum.
    FORMAT.addField(FieldFormat.create(F_TYPE, 'S', Lsres.get().getString("spcType"), DsType.GAUGE.toString()).addSelectionValue(DsType.GAUGE.toString(), Cres.get().getString("changeTypeGauge")).addSelectionValue(DsType.COUNTER.toString(), Cres.get().getString("changeTypeCounter")).addSelectionValue(DsType.DERIVE.toString(), Cres.get().getString("changeTypeDerive")).addSelectionValue(DsType.ABSOLUTE.toString(), Cres.get().getString("changeTypeAbsolute")));
    // Aggregate switches: average, minimum and maximum default to true, while total, first and
    // last default to false.
    FORMAT.addField(FieldFormat.create(F_AVERAGE, 'B', Lsres.get().getString("spcAverage"), true).setGroup(Cres.get().getString("aggregation")));
    FORMAT.addField(FieldFormat.create(F_MINIMUM, 'B', Lsres.get().getString("spcMinimum"), true).setGroup(Cres.get().getString("aggregation")));
    FORMAT.addField(FieldFormat.create(F_MAXIMUM, 'B', Lsres.get().getString("spcMaximum"), true).setGroup(Cres.get().getString("aggregation")));
    FORMAT.addField(FieldFormat.create(F_TOTAL, 'B', Lsres.get().getString("spcTotal"), false).setGroup(Cres.get().getString("aggregation")));
    FORMAT.addField(FieldFormat.create(F_FIRST, 'B', Lsres.get().getString("spcFirst"), false).setGroup(Cres.get().getString("aggregation")));
    FORMAT.addField(FieldFormat.create(F_LAST, 'B', Lsres.get().getString("spcLast"), false).setGroup(Cres.get().getString("aggregation")));
    // Retention periods are in milliseconds, and the leading long literal or cast keeps every
    // product in long arithmetic. Minutely defaults to one hour (3,600,000) with a lower limit of
    // two minutes (120,000).
    FORMAT.addField(FieldFormat.create(F_MINUTELY_STATS, 'L', Lsres.get().getString("spcMinutely"), 1000l * 60l * 60, true).setGroup(Lsres.get().getString("spcStoragePeriods")).setEditor("period").setEditorOptions(LongFieldFormat.encodePeriodEditorOptions(2, 3)).addValidator(new LimitsValidator((long) 1000 * 60 * 2, Long.MAX_VALUE)));
    // Hourly defaults to one day (86,400,000), with a lower limit of two hours (7,200,000).
    FORMAT.addField(FieldFormat.create(F_HOURLY_STATS, 'L', Lsres.get().getString("spcHourly"), 1000l * 60 * 60 * 24, true).setGroup(Lsres.get().getString("spcStoragePeriods")).setEditor("period").setEditorOptions(LongFieldFormat.encodePeriodEditorOptions(3, 4)).addValidator(new LimitsValidator(1000l * 60 * 60 * 2, Long.MAX_VALUE)));
    // Daily defaults to 30 days, 2,592,000,000, which would overflow int (max 2,147,483,647)
    // without the 1000l. Its lower limit is two days.
    FORMAT.addField(FieldFormat.create(F_DAILY_STATS, 'L', Lsres.get().getString("spcDaily"), 1000l * 60 * 60 * 24 * 30, true).setGroup(Lsres.get().getString("spcStoragePeriods")).setEditor("period").setEditorOptions(LongFieldFormat.encodePeriodEditorOptions(4, 6)).addValidator(new LimitsValidator(1000l * 60 * 60 * 24 * 2, Long.MAX_VALUE)));
    // Weekly defaults to 90 days (7,776,000,000), with a lower limit of 14 days.
    FORMAT.addField(FieldFormat.create(F_WEEKLY_STATS, 'L', Lsres.get().getString("spcWeekly"), 1000l * 60 * 60 * 24 * 30 * 3, true).setGroup(Lsres.get().getString("spcStoragePeriods")).setEditor("period").setEditorOptions(LongFieldFormat.encodePeriodEditorOptions(5, 8)).addValidator(new LimitsValidator(1000l * 60 * 60 * 24 * 7 * 2, Long.MAX_VALUE)));
    // Monthly defaults to 365 days (31,536,000,000) and has a lower limit of 60 days, counting a
    // month as 30 days.
    FORMAT.addField(FieldFormat.create(F_MONTHLY_STATS, 'L', Lsres.get().getString("spcMonthly"), 1000l * 60 * 60 * 24 * 365, true).setGroup(Lsres.get().getString("spcStoragePeriods")).setEditor("period").setEditorOptions(LongFieldFormat.encodePeriodEditorOptions(6, 8)).addValidator(new LimitsValidator(1000l * 60 * 60 * 24 * 30 * 2, Long.MAX_VALUE)));
    // Yearly defaults to 3650 days (315,360,000,000), with a lower limit of 730 days.
    FORMAT.addField(FieldFormat.create(F_YEARLY_STATS, 'L', Lsres.get().getString("spcYearly"), 1000l * 60 * 60 * 24 * 365 * 10, true).setGroup(Lsres.get().getString("spcStoragePeriods")).setEditor("period").setEditorOptions(LongFieldFormat.encodePeriodEditorOptions(8, 8)).addValidator(new LimitsValidator(1000l * 60 * 60 * 24 * 365l * 2, Long.MAX_VALUE)));
    FORMAT.addField(FF_STEP);
    // xff defaults to 0.9 and is limited to the range 0 to 0.999, so a value of 1 falls outside
    // it.
    FORMAT.addField(FieldFormat.create(F_XFF, 'F', Lsres.get().getString("spcXff"), 0.9f).addValidator(new LimitsValidator(0f, 0.999f)).setHelp(Lsres.get().getString("spcChangingThisValueResetsStatistics")).setGroup(Lsres.get().getString("spcAdvancedProperties")));
    FORMAT.addField(FieldFormat.create(F_SHOW_IN_STATUS, 'B', Lsres.get().getString("spcShowInStatus"), true).setHelp(Lsres.get().getString("spcShowInStatusHelp")).setGroup(Lsres.get().getString("spcAdvancedProperties")));
    // Table-level check: the expression yields null when minValue < maxValue and the error text
    // otherwise, so equal bounds fail. It does not consult outOfRangeValuesHandling, so hidden
    // bounds must still be ordered. The defaults 0 and 1 pass.
    FORMAT.addTableValidator(new TableExpressionValidator("{" + F_MIN_VALUE + "} < {" + F_MAX_VALUE + "} ? null : '" + Lsres.get().getString("spcMinMaxError") + "'"));
  }

  /**
   * One member per FORMAT field with the same name. Boxed members can hold null, while primitive
   * ones start at 0 or false.
   */
  private String expression;
  private int nullValuesProcessing;
  private int outOfRangeValuesHandling;
  private Float minValue;
  private Float maxValue;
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
  private boolean showInStatus;

  public StatisticsChannelProperties() {
    super(FORMAT);
  }

  public StatisticsChannelProperties(String expression) {
    this();
    this.expression = expression;
  }

  /**
   * Stores the expression's string form, so an Expression and its toString text give equal beans.
   */
  public StatisticsChannelProperties(Expression expression) {
    this();
    this.expression = expression.toString();
  }

  public StatisticsChannelProperties(DataRecord data) {
    super(data);
  }

  /**
   * Compares every member. Because it uses getClass rather than instanceof, a subclass instance
   * never equals a plain one. Float.equals treats NaN as equal to NaN and 0.0f as different from
   * -0.0f.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    StatisticsChannelProperties that = (StatisticsChannelProperties) o;

    if (average != that.average) return false;
    if (first != that.first) return false;
    if (last != that.last) return false;
    if (maximum != that.maximum) return false;
    if (minimum != that.minimum) return false;
    if (nullValuesProcessing != that.nullValuesProcessing) return false;
    if (outOfRangeValuesHandling != that.outOfRangeValuesHandling) return false;
    if (showInStatus != that.showInStatus) return false;
    if (storage != that.storage) return false;
    if (total != that.total) return false;
    if (useKeyField != that.useKeyField) return false;
    if (dailyStats != null ? !dailyStats.equals(that.dailyStats) : that.dailyStats != null) return false;
    if (expression != null ? !expression.equals(that.expression) : that.expression != null) return false;
    if (hourlyStats != null ? !hourlyStats.equals(that.hourlyStats) : that.hourlyStats != null) return false;
    if (keyField != null ? !keyField.equals(that.keyField) : that.keyField != null) return false;
    if (maxValue != null ? !maxValue.equals(that.maxValue) : that.maxValue != null) return false;
    if (minValue != null ? !minValue.equals(that.minValue) : that.minValue != null) return false;
    if (minutelyStats != null ? !minutelyStats.equals(that.minutelyStats) : that.minutelyStats != null) return false;
    if (monthlyStats != null ? !monthlyStats.equals(that.monthlyStats) : that.monthlyStats != null) return false;
    if (step != null ? !step.equals(that.step) : that.step != null) return false;
    if (type != null ? !type.equals(that.type) : that.type != null) return false;
    if (weeklyStats != null ? !weeklyStats.equals(that.weeklyStats) : that.weeklyStats != null) return false;
    if (xff != null ? !xff.equals(that.xff) : that.xff != null) return false;
    if (yearlyStats != null ? !yearlyStats.equals(that.yearlyStats) : that.yearlyStats != null) return false;

    return true;
  }

  /**
   * Combines the same members as equals with a 31 multiplier, so equal beans hash alike. A member
   * added to one method must also be added to the other.
   */
  @Override
  public int hashCode() {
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
    result = 31 * result + (showInStatus ? 1 : 0);
    return result;
  }

  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }

  public int getNullValuesProcessing() {
    return nullValuesProcessing;
  }

  /**
   * Takes any int, so codes outside FORMAT's selection list are not rejected here.
   */
  public void setNullValuesProcessing(int nullValuesProcessing) {
    this.nullValuesProcessing = nullValuesProcessing;
  }

  public int getOutOfRangeValuesHandling() {
    return outOfRangeValuesHandling;
  }

  public void setOutOfRangeValuesHandling(int outOfRangeValuesHandling) {
    this.outOfRangeValuesHandling = outOfRangeValuesHandling;
  }

  /**
   * Returns NaN when range handling is 0 (DO_NOTHING) and otherwise minValue widened to double,
   * e.g. DISCARD with 0.5f gives 0.5. minValue must be non-null whenever handling is not 0, or
   * unboxing throws NullPointerException.
   */
  public Double getRrdMinValue() {
    return outOfRangeValuesHandling == 0 ? Double.NaN : minValue.doubleValue();
  }

  public Float getMinValue() {
    return minValue;
  }

  public void setMinValue(Float minValue) {
    this.minValue = minValue;
  }

  /**
   * Follows the same rule for maxValue: NaN under DO_NOTHING, otherwise maxValue as a double,
   * which must then be non-null. Widening exposes float rounding, e.g. 0.1f becomes
   * 0.10000000149011612.
   */
  public Double getRrdMaxValue() {
    return outOfRangeValuesHandling == 0 ? Double.NaN : maxValue.doubleValue();
  }

  public Float getMaxValue() {
    return maxValue;
  }

  public void setMaxValue(Float maxValue) {
    this.maxValue = maxValue;
  }

  public boolean isAverage() {
    return average;
  }

  public void setAverage(boolean average) {
    this.average = average;
  }

  public boolean isMinimum() {
    return minimum;
  }

  public void setMinimum(boolean minimum) {
    this.minimum = minimum;
  }

  public boolean isMaximum() {
    return maximum;
  }

  public void setMaximum(boolean maximum) {
    this.maximum = maximum;
  }

  public boolean isTotal() {
    return total;
  }

  public void setTotal(boolean total) {
    this.total = total;
  }

  public String getType() {
    return type;
  }

  /**
   * Expects a DsType name such as GAUGE, but any string is accepted.
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * Retention length of the minute-resolution data, in the milliseconds FORMAT uses, and it may be
   * null because the member is boxed.
   */
  public Long getMinutelyStats() {
    return minutelyStats;
  }

  public void setMinutelyStats(Long minutelyStats) {
    this.minutelyStats = minutelyStats;
  }

  public Long getHourlyStats() {
    return hourlyStats;
  }

  public void setHourlyStats(Long hourlyStats) {
    this.hourlyStats = hourlyStats;
  }

  public Long getDailyStats() {
    return dailyStats;
  }

  public void setDailyStats(Long dailyStats) {
    this.dailyStats = dailyStats;
  }

  public Long getWeeklyStats() {
    return weeklyStats;
  }

  public void setWeeklyStats(Long weeklyStats) {
    this.weeklyStats = weeklyStats;
  }

  public Long getMonthlyStats() {
    return monthlyStats;
  }

  public void setMonthlyStats(Long monthlyStats) {
    this.monthlyStats = monthlyStats;
  }

  public Long getYearlyStats() {
    return yearlyStats;
  }

  public void setYearlyStats(Long yearlyStats) {
    this.yearlyStats = yearlyStats;
  }

  public int getStorage() {
    return storage;
  }

  /**
   * Expects one of the *_STORAGE codes, though nothing here checks it.
   */
  public void setStorage(int storage) {
    this.storage = storage;
  }

  /**
   * The step is in milliseconds, with a FORMAT default of 60000, and the setter below does not
   * apply FF_STEP's lower limit of 1.
   */
  public Long getStep() {
    return step;
  }

  public void setStep(Long step) {
    this.step = step;
  }

  public String getKeyField() {
    return keyField;
  }

  public void setKeyField(String keyField) {
    this.keyField = keyField;
  }

  /**
   * Returns keyField only when useKeyField is set and keyField is not the empty string. For
   * example, true with "id" gives "id", true with "" gives null, and false gives null whatever
   * keyField holds. A null keyField yields null as well.
   */
  public String getKeyFieldOrNull() {
    return useKeyField && !Util.equals("", keyField) ? keyField : null;
  }

  public boolean isUseKeyField() {
    return useKeyField;
  }

  public void setUseKeyField(boolean useKeyField) {
    this.useKeyField = useKeyField;
  }

  public Float getXff() {
    return xff;
  }

  /**
   * Stored as given, because the 0 to 0.999 limit from FORMAT is not checked here, so setXff(1.5f)
   * keeps 1.5.
   */
  public void setXff(Float xff) {
    this.xff = xff;
  }

  public boolean isShowInStatus() {
    return showInStatus;
  }

  public void setShowInStatus(boolean showInStatus) {
    this.showInStatus = showInStatus;
  }

  /**
   * First-value aggregate switch, off by default in FORMAT, and it takes part in equals and
   * hashCode like the other switches.
   */
  public boolean isFirst() {
    return first;
  }

  public void setFirst(boolean first) {
    this.first = first;
  }

  /**
   * Last-value aggregate switch, also off by default in FORMAT.
   */
  public boolean isLast() {
    return last;
  }

  public void setLast(boolean last) {
    this.last = last;
  }

}
