/*
 * Holds shared definitions and helpers for per-key statistics stored in RRD4J round-robin
 * databases. It provides table formats for raw, aggregated and per-rate results, and maps from
 * integer settings to RRD4J backend factories, consolidation functions and data source types. The
 * helpers build archive definitions from record properties, turn record keys into data source
 * names and delete database files. A rate-to-function archive index map is recorded by
 * addArchiveIfAbsent and converted to and from a DataTable. CONSOL_FUN_TO_FIELD ties each
 * consolidation function to the statistic field name that the formats and the property records
 * share.
 */
package com.renretec.linkserver.spc;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.ArcDef;
import org.rrd4j.core.RrdBackendFactory;
import org.rrd4j.core.RrdDef;

public class StatisticsHelper {

  /**
   * Field names shared by the table formats below and by the rate index table.
   */
  public static final String F_PERIOD = "period";
  public static final String F_KEY = "key";
  public static final String F_STATISTICS = "statistics";
  public static final String F_END_DATE = "endDate";
  public static final String F_START_DATE = "startDate";
  public static final String F_STATS_RATE = "statsRate";
  public static final String F_CONSOL_FUN = "consolFunToIndex";
  public static final String F_INDEX = "index";

  /**
   * Placeholders that toDataSetName substitutes for null and empty keys; a key that already equals
   * one of them is only logged, not renamed.
   */
  private static final String NULL_KEY = "_null_";
  private static final String EMPTY_KEY = "_empty_";

  public static final FieldFormat<String> FF_KEY = FieldFormat.create(F_KEY, FieldFormat.STRING_FIELD, Cres.get().getString(F_KEY), null, true);

  /**
   * The period column's selection values come from periodSelectionValues, keyed by each StatsRate
   * time unit.
   */
  public static final TableFormat FORMAT_AGGREGATED = new TableFormat();
  protected static final TableFormat FORMAT_AGGREGATED_BY_KEYS;
  public static final TableFormat FORMAT_RAW;
  public static final TableFormat FORMAT_RAW_BY_RATE;
  public static final TableFormat RATE_INDEXES_FORMAT;

  public static final Map<Integer, RrdBackendFactory> BACKEND_FACTORY_MAP;

  public static final HashMap<ConsolFun, String> CONSOL_FUN_TO_FIELD;

  public static final HashMap<String, String> NAMING_EXPRESSION_PARTS;

  static final HashMap<Integer, ConsolFun> AGGREGATION_TO_CONSOLIDATION;

  static final HashMap<Integer, DsType> SERIES_TYPE_TO_DS_TYPE;

  static final int DELETE_RETRIES = 5;

  static {
    FORMAT_AGGREGATED.addField(FieldFormat.create(F_PERIOD, FieldFormat.INTEGER_FIELD, Cres.get().getString(F_PERIOD)).setSelectionValues(periodSelectionValues()));
    FORMAT_AGGREGATED.addField(FieldFormat.FLOAT_FIELD, "average", Lsres.get().getString("spcAverage"), null, true);
    FORMAT_AGGREGATED.addField(FieldFormat.FLOAT_FIELD, "maximum", Lsres.get().getString("spcMaximum"), null, true);
    FORMAT_AGGREGATED.addField(FieldFormat.FLOAT_FIELD, "minimum", Lsres.get().getString("spcMinimum"), null, true);
    FORMAT_AGGREGATED.addField(FieldFormat.FLOAT_FIELD, "total", Lsres.get().getString("spcTotal"), null, true);
    FORMAT_AGGREGATED.addField(FieldFormat.FLOAT_FIELD, "first", Lsres.get().getString("spcFirst"), null, true);
    FORMAT_AGGREGATED.addField(FieldFormat.FLOAT_FIELD, "last", Lsres.get().getString("spcLast"), null, true);

    FORMAT_AGGREGATED_BY_KEYS = new TableFormat();
    FORMAT_AGGREGATED_BY_KEYS.addField(FF_KEY);
    // Each row pairs a key with a nested table ('T') holding that key's statistics.
    FORMAT_AGGREGATED_BY_KEYS.addField('T', F_STATISTICS, Lsres.get().getString("spcStatistics"));

    FORMAT_RAW = new TableFormat();
    FORMAT_RAW.addField('D', F_START_DATE, Lsres.get().getString("spcStartDate"), null, true);
    FORMAT_RAW.addField('D', F_END_DATE, Lsres.get().getString("spcEndDate"), null, true);
    FORMAT_RAW.addField(FF_KEY);
    FORMAT_RAW.addField(FieldFormat.FLOAT_FIELD, "average", Lsres.get().getString("spcAverage"), null, true);
    FORMAT_RAW.addField(FieldFormat.FLOAT_FIELD, "maximum", Lsres.get().getString("spcMaximum"), null, true);
    FORMAT_RAW.addField(FieldFormat.FLOAT_FIELD, "minimum", Lsres.get().getString("spcMinimum"), null, true);
    FORMAT_RAW.addField(FieldFormat.FLOAT_FIELD, "total", Lsres.get().getString("spcTotal"), null, true);
    FORMAT_RAW.addField(FieldFormat.FLOAT_FIELD, "first", Lsres.get().getString("spcFirst"), null, true);
    FORMAT_RAW.addField(FieldFormat.FLOAT_FIELD, "last", Lsres.get().getString("spcLast"), null, true);

    FORMAT_RAW_BY_RATE = new TableFormat();
    FORMAT_RAW_BY_RATE.addField(FieldFormat.create(F_PERIOD, FieldFormat.STRING_FIELD, Cres.get().getString(F_PERIOD)));
    // Each row pairs a period name with a nested table of statistics for that period.
    FORMAT_RAW_BY_RATE.addField('T', F_STATISTICS, Lsres.get().getString("spcStatistics"));

    // Enum names are stored as strings so dataTableToRateIndexes can parse them back with valueOf.
    RATE_INDEXES_FORMAT = new TableFormat();
    RATE_INDEXES_FORMAT.addField('S', F_STATS_RATE, F_STATS_RATE);
    RATE_INDEXES_FORMAT.addField('S', F_CONSOL_FUN, "consolFun");
    RATE_INDEXES_FORMAT.addField('I', F_INDEX, F_INDEX);

    // The integer setting picks an RRD4J storage backend by its registered name: 0 file, 1 NIO, 2
    // memory.
    BACKEND_FACTORY_MAP = new HashMap<Integer, RrdBackendFactory>();
    BACKEND_FACTORY_MAP.put(0, RrdBackendFactory.getFactory("FILE"));
    BACKEND_FACTORY_MAP.put(1, RrdBackendFactory.getFactory("NIO"));
    BACKEND_FACTORY_MAP.put(2, RrdBackendFactory.getFactory("MEMORY"));

    // Declared as HashMap but built as LinkedHashMap, so iteration keeps insertion order;
    // addArchives walks it, so enabled archives are added and indexed in the order AVERAGE, MIN,
    // MAX, TOTAL, FIRST, LAST.
    CONSOL_FUN_TO_FIELD = new LinkedHashMap<ConsolFun, String>();
    CONSOL_FUN_TO_FIELD.put(ConsolFun.AVERAGE, "average");
    CONSOL_FUN_TO_FIELD.put(ConsolFun.MIN, "minimum");
    CONSOL_FUN_TO_FIELD.put(ConsolFun.MAX, "maximum");
    CONSOL_FUN_TO_FIELD.put(ConsolFun.TOTAL, "total");
    CONSOL_FUN_TO_FIELD.put(ConsolFun.FIRST, "first");
    CONSOL_FUN_TO_FIELD.put(ConsolFun.LAST, "last");

    NAMING_EXPRESSION_PARTS = new LinkedHashMap<String, String>();
    String pattern = "''{0}: '' + ('{#records} == 0' || '{'{1}[0]'}' == null ? ''" + Cres.get().getString("none") + "'' : format('{'{1}[0]'}', ''0.0''))";
    NAMING_EXPRESSION_PARTS.put("average", MessageFormat.format(pattern, Lsres.get().getString("spcAverage"), "average"));
    NAMING_EXPRESSION_PARTS.put("maximum", MessageFormat.format(pattern, Lsres.get().getString("spcMaximum"), "maximum"));
    NAMING_EXPRESSION_PARTS.put("minimum", MessageFormat.format(pattern, Lsres.get().getString("spcMinimum"), "minimum"));
    NAMING_EXPRESSION_PARTS.put("total", MessageFormat.format(pattern, Lsres.get().getString("spcTotal"), "total"));
    NAMING_EXPRESSION_PARTS.put("first", MessageFormat.format(pattern, Lsres.get().getString("spcFirst"), "first"));
    NAMING_EXPRESSION_PARTS.put("last", MessageFormat.format(pattern, Lsres.get().getString("spcLast"), "last"));

    // Codes 0 to 5 follow the same function order as CONSOL_FUN_TO_FIELD; any other code maps to
    // null.
    AGGREGATION_TO_CONSOLIDATION = new HashMap<Integer, ConsolFun>();
    AGGREGATION_TO_CONSOLIDATION.put(0, ConsolFun.AVERAGE);
    AGGREGATION_TO_CONSOLIDATION.put(2, ConsolFun.MAX);
    AGGREGATION_TO_CONSOLIDATION.put(1, ConsolFun.MIN);
    AGGREGATION_TO_CONSOLIDATION.put(3, ConsolFun.TOTAL);
    AGGREGATION_TO_CONSOLIDATION.put(4, ConsolFun.FIRST);
    AGGREGATION_TO_CONSOLIDATION.put(5, ConsolFun.LAST);

    // Series type codes 0 to 3 select the RRD4J data source type; any other code maps to null.
    SERIES_TYPE_TO_DS_TYPE = new HashMap<Integer, DsType>();
    SERIES_TYPE_TO_DS_TYPE.put(0, DsType.GAUGE);
    SERIES_TYPE_TO_DS_TYPE.put(1, DsType.COUNTER);
    SERIES_TYPE_TO_DS_TYPE.put(2, DsType.DERIVE);
    SERIES_TYPE_TO_DS_TYPE.put(3, DsType.ABSOLUTE);
  }

  /**
   * Flattens the nested map into one record per rate and function pair, the inverse of
   * dataTableToRateIndexes; for example {HOURLY={AVERAGE=0, MAX=1}} gives two rows, and a rate
   * with an empty inner map gives none.
   */
  public static DataTable rateIndexesToDataTable(Map<StatsRate, Map<ConsolFun, Integer>> map) {
    DataTable table = new DataTable(RATE_INDEXES_FORMAT);
    for (StatsRate statsRate : map.keySet()) {
      Map<ConsolFun, Integer> consolFunIndexMap = map.get(statsRate);
      for (ConsolFun consolFun : consolFunIndexMap.keySet()) {
        DataRecord rec = table.addRecord();
        rec.setValue(F_STATS_RATE, statsRate.name());
        rec.setValue(F_CONSOL_FUN, consolFun.name());
        rec.setValue(F_INDEX, consolFunIndexMap.get(consolFun));
      }
    }
    return table;
  }

  public static HashMap<StatsRate, Map<ConsolFun, Integer>> dataTableToRateIndexes(DataTable table) {
    HashMap<StatsRate, Map<ConsolFun, Integer>> result = new HashMap<StatsRate, Map<ConsolFun, Integer>>();
    // Every rate is seeded with an empty map, so the lookup below never returns null and rates
    // absent from the table still appear in the result.
    for (StatsRate statsRate : StatsRate.values()) {
      result.put(statsRate, new HashMap<ConsolFun, Integer>());
    }
    for (DataRecord rec : table) {
      // A row whose rate or function name matches no constant makes valueOf throw; the row is
      // logged and skipped. A later row for the same pair overwrites an earlier one.
      try {
        StatsRate statsRate = StatsRate.valueOf(rec.getString(F_STATS_RATE));
        ConsolFun consolFun = ConsolFun.valueOf(rec.getString(F_CONSOL_FUN));
        Map<ConsolFun, Integer> consolFunIndexMap = result.get(statsRate);
        consolFunIndexMap.put(consolFun, rec.getInt(F_INDEX));
      } catch (IllegalArgumentException e) {
        Statistics.LOGGER.error(e.getMessage(), e);
      }
    }
    return result;
  }

  /**
   * Turns a record key into an RRD data source name by trimming it, replacing null or empty with a
   * placeholder and shortening long keys.
   */
  public static String toDataSetName(String recKey) {
    // StringUtils.trim keeps null as null, and a whitespace-only key trims to "", so it becomes
    // "_empty_".
    recKey = StringUtils.trim(recKey);
    if (NULL_KEY.equals(recKey) || EMPTY_KEY.equals(recKey)) {
      Statistics.LOGGER.warn("Record key with reserved '" + recKey + "' key is met");
    } else if (recKey == null) {
      recKey = NULL_KEY;
    } else if ("".equals(recKey)) {
      recKey = EMPTY_KEY;
    }
    // Long keys are shortened to a prefix plus hash code to fit the data source name limit
    String dataset = recKey.length() < 20 ? recKey : recKey.substring(0, 9) + recKey.hashCode();
    return dataset;
  }

  /**
   * Adds one archive per statistic whose boolean field in recProperties is true, recording each
   * new archive's index in consolFunToArchive.
   */
  public static void addArchives(RrdDef rrdDef, int steps, int rows, double xff, DataRecord recProperties, HashMap<ConsolFun, Integer> consolFunToArchive) {
    for (ConsolFun consolFun : CONSOL_FUN_TO_FIELD.keySet()) {
      String fieldName = CONSOL_FUN_TO_FIELD.get(consolFun);
      Boolean isStatsParameterEnabled = recProperties.getBoolean(fieldName);
      if (isStatsParameterEnabled) {
        // A failure for one function is logged with the database path, and the remaining functions
        // are still tried.
        try {
          addArchiveIfAbsent(rrdDef, steps, rows, xff, consolFunToArchive, consolFun);
        } catch (Exception e) {
          Statistics.LOGGER.error(rrdDef.getPath() + "\n" + e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Adds an archive for consolFun unless an equal ArcDef is already defined; in that case
   * funToArchive is left unchanged.
   */
  public static void addArchiveIfAbsent(RrdDef rrdDef, int steps, int rows, double xff, HashMap<ConsolFun, Integer> funToArchive, ConsolFun consolFun) {
    ArcDef arcDef = new ArcDef(consolFun, xff, steps, rows);
    for (ArcDef presentArcDef : rrdDef.getArcDefs()) {
      if (arcDef.equals(presentArcDef)) {
        return;
      }
    }
    rrdDef.addArchive(arcDef);
    // After addArchive the new archive is the last one, so its index is the count minus one; for
    // example, the third archive gets index 2.
    funToArchive.put(consolFun, rrdDef.getArcCount() - 1);
  }

  /**
   * Returns twice the period in whole seconds, at least 1: 30000 ms gives 60, 1500 ms gives 3, and
   * 400 ms gives 800 / 1000 = 0, raised to 1.
   */
  public static long heartbeatFromMilliseconds(long variableSynchronizationPeriodInMilliseconds) {
    return Math.max(2 * variableSynchronizationPeriodInMilliseconds / 1000, 1);
  }

  /**
   * Maps each rate's time unit to its localized "last period" label for the period column's
   * selection values.
   */
  private static HashMap<Object, String> periodSelectionValues() {
    HashMap<Object, String> result = new HashMap<Object, String>();
    for (StatsRate statsPeriod : StatsRate.values()) {
      result.put(statsPeriod.getTimeUnit(), Lsres.get().getString(statsPeriod.getResKeyDescriptionLast()));
    }
    return result;
  }

  /**
   * Удаляет файл базы с несколькими попытками. Между попытками вызывается сборка мусора, которая может освободить
   * файл, и делается пауза, растущая с каждой попыткой.
   */
  public static void repeatedlyDelete(File dbFile) throws IOException {
    int retries = 0;
    IOException lastException = null;
    // Pauses grow as retries times 100 ms, so five failures wait 100, 200, 300, 400 and 500 ms.
    int multipliedDelay = 100;
    while (retries++ < DELETE_RETRIES) {
      try {
        FileUtils.forceDelete(dbFile);
        // Clearing the earlier failure on success keeps the method from throwing after a late
        // success.
        lastException = null;
        Statistics.LOGGER.debug("File '" + dbFile + "' deleted on " + retries + " attempt");
        break;
      } catch (IOException e) {
        lastException = e;
        System.gc();
        try {
          // The pause also runs after the fifth failure, before the exception is rethrown; an
          // interrupt during the pause is swallowed and the loop goes on.
          Thread.sleep(retries * multipliedDelay);
        } catch (InterruptedException interruptedException) {
          ;
        }
        continue;
      }
    }
    if (lastException != null) {
      throw lastException;
    }
  }

  /**
   * Value key that combines a date and a record key; either part may be null, and two nulls
   * compare equal.
   */
  protected static class DateAndKey {

    private final Date date;
    private final String key;

    public DateAndKey(Date date, String key) {
      this.date = date;
      this.key = key;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      DateAndKey that = (DateAndKey) o;
      if (date != null ? !date.equals(that.date) : that.date != null) {
        return false;
      }
      if (key != null ? !key.equals(that.key) : that.key != null) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // Combines both parts with the usual 31 multiplier, consistent with equals, so instances
      // work as hash map keys.
      int result = date != null ? date.hashCode() : 0;
      result = 31 * result + (key != null ? key.hashCode() : 0);
      return result;
    }

  }

}
