/*
 * Keeps time-series statistics for one channel in an RRD4J round-robin database, with one data
 * source per sample record key and, for each rate whose store period is non-zero, archives for the
 * enabled consolidation functions. Samples enter through the update overloads, which create the
 * database on first use and rebuild it, copying old state, when new keys appear; readers fetch
 * archives through getRawStats, getAggregatedStats and getLastValue. ratesToArchiveIndexes maps
 * each rate and consolidation function to an archive index and must match the archives in db; it
 * is rebuilt together with the RrdDef. toDataTable persists it with the properties, heartbeat and
 * record keys, and the DataRecord constructor reads them back.
 */
package com.renretec.linkserver.statistics;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.Archive;
import org.rrd4j.core.Datasource;
import org.rrd4j.core.DsDef;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdBackendFactory;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.Sample;
import org.rrd4j.core.Util;
import org.rrd4j.data.DataProcessor;
import org.rrd4j.data.Variable;

@SuppressWarnings("FieldAccessedSynchronizedAndUnsynchronized")
public class Statistics {

  /*
  The idea not to use String parameters: it's better to use statics: 'as key' - DEFAULT_KEY, 'all keys' - null.
   */
  static final String DEFAULT_KEY = "key";

  /**
   * Field names of the persisted record; the restoring constructor reads the same names, so
   * renaming one breaks loading of already stored statistics.
   */
  public static final String F_PROPERTIES = "properties";
  public static final String F_HEARTBEAT = "heartbeat";
  public static final String F_RATES_TO_ARCHIVE_INDEXES = "ratesToArchiveIndexes";
  public static final String F_RECORD_KEYS = "recordKeys";

  /**
   * Layout of the persisted statistics record that fillDataRecord fills and the restoring
   * constructor reads.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);

  static {
    // Properties default to the table of a fresh ChannelProperties, and the heartbeat defaults to
    // 60.
    FORMAT.addField('T', F_PROPERTIES, "Statistics properties", new ChannelProperties().toDataTable());
    FORMAT.addField(FieldFormat.LONG_FIELD, F_HEARTBEAT, "Heartbeat", 60L);
    FORMAT.addField('T', F_RATES_TO_ARCHIVE_INDEXES, "Rates To Archive Indexes");
    FORMAT.addField('T', F_RECORD_KEYS, "Sample Record Keys");
  }

  private static final String FILE_EXTENSION = ".rrd";
  /**
   * Heartbeat in use until setSyncPeriod or a restored record replaces it; derived from the
   * default value of the step field.
   */
  private static final long DEF_HEARTBEAT = StatisticsHelper.heartbeatFromMilliseconds((long) ChannelProperties.FF_STEP.getDefaultValue());
  /**
   * Handle to Archive's declared fetchData(FetchRequest), made accessible in the static block
   * below, so fetchData() in this class can read one chosen archive index.
   */
  private static final Method FETCH_DATA_METHOD;

  /**
   * Memoizes properties.toDataTable() for the last ChannelProperties seen, compared with equals,
   * so serialization and format building reuse the table while the properties stay equal.
   */
  private final TransformCache<ChannelProperties, DataTable> propertiesTableCache = new TransformCache<ChannelProperties, DataTable>() {
    @Override
    public DataTable transform(ChannelProperties source) {
      return source.toDataTable();
    }
  };

  /**
   * Used verbatim as the database file name (id + ".rrd" in the statistics folder) and to derive
   * data source names, so changing it changes dbPath.
   */
  protected String id;
  protected ChannelProperties properties;

  /**
   * Absolute folders pass through unchanged; relative ones are appended to the home directory by
   * plain string concatenation, e.g. home "/opt/app/" plus "stats" gives "/opt/app/stats", so the
   * home string needs a trailing separator.
   */
  public static String relativizePath(String statisticsFolder) {
    File file = new File(statisticsFolder);
      return file.isAbsolute() ?
              statisticsFolder :
              Server.getRuntimeConfig().getHomeDirectory() + statisticsFolder;
  }

  /**
   * Resolved on every call, so a changed configured folder affects dbPath at once.
   */
  protected static String statisticsFolder() {
    String statisticsFolder = Server.getConfig().getStatisticsFolder();
    return relativizePath(statisticsFolder);
  }

  // derived and lazy fields:
  private long syncHeartbeat = DEF_HEARTBEAT;
  /**
   * Null until the first update creates it or the restoring constructor loads it; dbIsOpened
   * treats a closed handle the same as null.
   */
  protected RrdDb db;
  /**
   * For each rate, the archive index in db of each enabled consolidation function; rebuilt by
   * createRrdDefWithArchives, replaced by init, and locked on itself where it is read or rebuilt.
   */
  protected Map<StatsRate, Map<ConsolFun, Integer>> ratesToArchiveIndexes;
  /**
   * Record keys seen in samples; each becomes one data source named by toDataSetName(key, id).
   */
  protected Set<String> sampleRecordKeys = new HashSet<>();

  /**
   * Created lazily by getStatisticsStorage and then reused; moveTo and destroy act through it.
   */
  protected StatisticsStorage statisticsStorage;

  /**
   * When false, update returns false without touching the database.
   */
  private Boolean allowUpdateDb = true;

  static {
    // A failure here is thrown as IllegalStateException from the static initializer, so the class
    // itself fails to initialize.
    Method tmpMethod;
    try {
      tmpMethod = Archive.class.getDeclaredMethod("fetchData", FetchRequest.class);
      tmpMethod.setAccessible(true);
    } catch (Exception e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
    FETCH_DATA_METHOD = tmpMethod;

    // storage type 3 is the NoSQL storage
    if (StatisticsHelper.BACKEND_FACTORY_MAP.get(3) == null) {
      // Only logs: channels with that storage still construct, but backendFactory() returns null
      // for them, so update returns false and getStatisticsStorage falls back to file storage.
      Log.STATISTICS
          .info("NoSQL storage for statistics is unavailable. All statistical channels with corresponding storage type will be disabled");
    }
  }

  /*
  Use this constructor to restore instance from persistent storage.
   */
  public Statistics(String id, DataRecord rec) {
    // Properties must be set before setId and getStatisticsStorage, because the storage choice and
    // dbPath depend on them.
    properties = new ChannelProperties(rec.getDataTable(F_PROPERTIES).rec());
    syncHeartbeat = rec.getLong(F_HEARTBEAT);
    setId(id);
    // The index map is taken from the record, not recomputed, so it describes the archives of the
    // stored db; fixIndexIfNeeded checks it against the db afterwards.
    ratesToArchiveIndexes = StatisticsHelper.dataTableToRateIndexes(rec.getDataTable(F_RATES_TO_ARCHIVE_INDEXES));
    // Keys and db are loaded only when stored data exists; otherwise init resets the state and the
    // db is created on the first update.
    if (getStatisticsStorage().exists()) {
      DataTable dtRecKeys = rec.getDataTable(F_RECORD_KEYS);
      if (dtRecKeys != null) {
        for (DataRecord r : dtRecKeys) {
          String key = r.getString(0);
          // Null keys in the stored table are skipped.
          if (key != null)
            sampleRecordKeys.add(key);
        }
      }
      try {
        // On IOException db stays null, so fixIndexIfNeeded and later readers treat it as not
        // opened.
        db = new RrdDb(dbPath(), backendFactory());

        Log.STATISTICS.debug("Statistics db is loaded: " + dbPath());
      } catch (IOException e) {
        logError(e);
      }
      fixIndexIfNeeded();
    } else {
      // Properties equal this.properties here, so init keeps them and only closes, sets the id and
      // empties the index map.
      init(this.id, properties);
    }
  }

  /**
   * The database is not created here but on the first update; getStatisticsStorage is called only
   * to fix the storage choice for these properties.
   */
  public Statistics(String id, ChannelProperties properties) {
    init(id, properties);
    getStatisticsStorage();
  }

  private StatisticsStorage getStatisticsStorage() {
    if (statisticsStorage == null) {
      // Storage 3 uses the backend factory, which must implement StatisticsStorageProvider or the
      // cast fails; if that factory is absent, or for any other storage, a file storage at dbPath
      // is used. The choice is cached, so later property changes keep the same storage object.
      statisticsStorage =
          properties.getStorage() == 3 && backendFactory() != null ?
              ((StatisticsStorageProvider) backendFactory()).getStatisticsStorage(dbPath()) :
              new FileStatisticsStorage(dbPath(), this);
    }

    return statisticsStorage;
  }

  @Override
  protected void finalize() throws Throwable {
    // Closes the database when the object is finalized.
    close();
    super.finalize();
  }


  public ChannelProperties getProperties() {
    return properties;
  }

  /**
   * Validation runs before the equality check, so invalid properties throw even when they equal
   * the current ones.
   */
  public synchronized void applyProperties(ChannelProperties p) throws ContextException {
    validateParameters(p);

    if (!Objects.equals(properties, p)) {
      // Only step and xff are guarded, and only when the new properties enable protection; e.g.
      // protection on and step 60000 changed to 30000 throws, while changing a store period does
      // not.
      boolean protectedPropertiesChanged =
          p.isProtectStatistics() && (!Objects.equals(properties.getStep(), p.getStep()) ||
              !Objects.equals(properties.getXff(), p.getXff()));

      if (protectedPropertiesChanged) {
        throw new ContextException(Lsres.get().getString("spcProtectStatisticsError"));
      }

      try {
        // An open db is rebuilt with the new archive layout and its old data copied in; otherwise
        // only the fields are reset and the next update creates the db.
        if (dbIsOpened()) {
          Log.STATISTICS.debug("Applying new properties and recreate db: " + id);

          recreateDbWithKeepingData(p);
        } else
          init(id, p);
      } catch (IOException e) {
        logError(e);
      }
    }
  }

  public String getId() {
    return id;
  }

  /**
   * An empty id is only logged with a stack trace, not rejected.
   */
  public void setId(String id) {
    this.id = id;
    if (StringUtils.isEmpty(this.id))
      Log.STATISTICS.error("Id can not be empty", new Throwable());
  }

  public boolean update(Number sample) {
    return update(sample, new Date());
  }

  /**
   * A single value is stored under DEFAULT_KEY, so it goes to the data source derived from that
   * key.
   */
  public boolean update(Number sample, Date date) {
    HashMap<String, Number> samples = new HashMap<>();
    samples.put(DEFAULT_KEY, sample);
    return update(samples, date);
  }

  public boolean update(Map<String, Number> samples) {
    return update(samples, new Date());
  }

  /*
  Creates the database on the first update and recreates it, keeping its data,
  when samples with new data sets arrive.
   */
  public synchronized boolean update(Map<String, Number> samples, Date date) {
    // Returns false with nothing written when the storage backend is unavailable, the date is null
    // or updates are disabled.
    if (backendFactory() == null || date==null)
      return false;

    if (!getAllowUpdateDb())
      return false;

    // The result reports whether the database was created or its key set or data sources changed.
    boolean dbDefChanged = false;
    // RRD4J timestamps are in seconds.
    long timestamp = Util.getTimestamp(date);

    Set<String> sampleKeys = samples.keySet();
    if (!dbIsOpened()) {
      // The first update defines the database from this sample's keys, with start time timestamp -
      // 1 so this sample is accepted.
      createDb(sampleKeys, timestamp);
      dbDefChanged = true;
    } else {
      Set<String> sampleDsNames = new HashSet<>();
      for (String sampleKey : sampleKeys) {
        sampleDsNames.add(StatisticsHelper.toDataSetName(sampleKey, id));
        // A key new to sampleRecordKeys counts as a change even when its data source already
        // exists.
        dbDefChanged |= sampleRecordKeys.add(sampleKey);
      }
      try {
        List<String> currentDsNames = Arrays.asList(db.getDsNames());
        // Data set names in this sample that the db lacks; e.g. db has the source of "a", sample
        // has "a" and "b", so newDsNames holds only the name of "b".
        final Collection<String> newDsNames = ListUtils.removeAll(sampleDsNames, currentDsNames);
        if (!newDsNames.isEmpty()) {
          Log.STATISTICS.debug("New Datasets '" + newDsNames + "' is arrived and statistics must be recreated: " + id);
          // Order matters: the db is cloned before it is closed, the new db is defined from the
          // old definition plus every known key (existing sources are kept), and the clone's state
          // is then copied in so earlier rows survive.
          RrdDef rrdDef = db.getRrdDef();
          RrdDb tmpDb = RrdDbTmp.cloneDb(db);
          db.close();
          createDbByDef(rrdDef, sampleRecordKeys);
          tmpDb.copyStateTo(db);
          tmpDb.close();
          dbDefChanged = true;
        }
      } catch (Exception e) {
        // Failures are only logged; if the new db was not created, dbIsOpened is false below and
        // the sample is dropped.
        Log.STATISTICS.error(e.getMessage(), e);
      }
    }

    // No db exists after createDb when the properties define no archives or the sample map is
    // empty; dbDefChanged is still true in that case.
    if (dbIsOpened())
      fillDbSampleAndUpdate(samples, timestamp);

    return dbDefChanged;
  }

  /*
  Returns
              Period|Raw values by: 
  Min, Hour, Day, ...
 */
  public synchronized DataTable getRawStats() {
    // One record per rate that has at least one archive, holding the rate's description from
    // ChannelProperties.FORMAT and its raw table.
    DataTable result = new SimpleDataTable(StatisticsHelper.FORMAT_RAW_BY_RATE);

    if (dbIsOpened()) {
      for (StatsRate statsRate : StatsRate.values()) {
        Map<ConsolFun, Integer> consolFunIntegerMap = ratesToArchiveIndexes.get(statsRate);
        if (consolFunIntegerMap.size() > 0) {
          DataTable rawStats = getRawStats(statsRate);
          FieldFormat ff = ChannelProperties.FORMAT.getField(statsRate.getField());
          result.addRecord(new Object[] { ff.getDescription(), rawStats });
        }
      }
    }

    return result;
  }

  /*
  Returns raw stats of the given rate for all record keys.
  */
  public synchronized DataTable getRawStats(StatsRate rate) {

    // A null key means all record keys.
    return getRawStats(null, rate);
  }

  /*
 Returns raw stats for all record keys or for one record key in DataTable with value of rate.
 Result format was different than in getRawStats().
  */
  public synchronized DataTable getRawStats(String recordKeyOrNull, int period) {
    StatsRate rate = null;
    for (StatsRate sr : StatsRate.values()) {
      if (sr.getTimeUnit() == period) {
        rate = sr;
        break;
      }
    }

    if (rate != null)
      return getRawStats(recordKeyOrNull, rate);
    else
      return new SimpleDataTable(rawStatsFormat());
  }




  /*
  Returns
                                      Raw value
     Start timem, End time, [key], Min, Max, Average, Total or Last
     YYYY-MM-DD                          n
   */
  public synchronized DataTable getRawStats(String recordKeyOrNull, StatsRate rate) {
    // Each enabled function's archive of the rate is fetched whole and merged into one table;
    // recordsCache, keyed by end date and record key, makes every function's value for the same
    // row land in one record, e.g. MIN and MAX of key "a" at one end date fill two fields of a
    // single record.
    DataTable result = new SimpleDataTable(rawStatsFormat());

    if (dbIsOpened()) {
      try {
        // Null and empty keys both select all keys.
        boolean includeAllKeys = StringUtils.isEmpty(recordKeyOrNull);

        // Holds the map's own lock while its indexes are used, the same lock
        // createRrdDefWithArchives, fillDataRecord and countStatisticsArchives take.
        synchronized (ratesToArchiveIndexes) {
          Map<ConsolFun, Integer> consolFunIntegerMap = ratesToArchiveIndexes.get(rate);

          HashMap<StatisticsHelper.DateAndKey, DataRecord> recordsCache = new HashMap<>();
          for (ConsolFun consolFun : consolFunIntegerMap.keySet()) {
            Integer arcIndex = consolFunIntegerMap.get(consolFun);
            FetchData fetchData = fetchData(consolFun, arcIndex, recordKeyOrNull, null, null);
            fillDataTableWithRawStats(result, recordKeyOrNull, includeAllKeys, consolFun, fetchData, recordsCache);
          }
        }
        // Only all-key results are sorted: by endDate, then by key when the table has a key
        // column.
        if (includeAllKeys) {
          result.sort("endDate", true);

          if (sampleIsMultiRecord())
            result.sort(DEFAULT_KEY, true);
        }
      } catch (Exception e) {
        logError(e);
      }
    }


    return result;
  }

  /**
   * The values from the start date (the oldest kept if null) up to now.
   */
  public synchronized Map<Date, Number> getRawStats(String key, Date startDate, int grouping, int aggregation,
      int changeType) throws IOException {
    // endDate null makes fetchData use the archive's end time.
    return getRawStats(key, startDate, null, grouping, aggregation, changeType);
  }

  /**
   * grouping picks the rate by time unit, aggregation picks the function through
   * AGGREGATION_TO_CONSOLIDATION, and changeType must map to the same DsType as the key's data
   * source. No open db or no matching rate gives an empty map; an unknown aggregation, a type
   * mismatch or a function without an archive for the rate throws IllegalStateException.
   */
  public synchronized Map<Date, Number> getRawStats(String key, Date startDate, Date endDate, int grouping,
      int aggregation, int changeType) throws IOException {
    // LinkedHashMap keeps the fetch order, which is ascending by timestamp.
    HashMap<Date, Number> result = new LinkedHashMap<>();
    StatsRate rate = null;
    if (dbIsOpened()) {
      for (StatsRate sr : StatsRate.values()) {
        if (sr.getTimeUnit() == grouping) {
          rate = sr;
          break;
        }
      }
      if (rate != null) {
        ConsolFun cFun = StatisticsHelper.AGGREGATION_TO_CONSOLIDATION.get(aggregation);

        if (cFun != null) {
          final Map<ConsolFun, Integer> consolFunIntegerMap = ratesToArchiveIndexes.get(rate);
          if (consolFunIntegerMap == null)
            return result;

          // check for DS Type
          Datasource datasource = db.getDatasource(StatisticsHelper.toDataSetName(key, id));
          // The type check runs only when the data source exists.
          if (datasource != null) {
            DsType dsNeed = StatisticsHelper.SERIES_TYPE_TO_DS_TYPE.get(changeType);
            DsType dsFound = datasource.getType();
            if (!com.renretec.aggregate.common.util.Util.equals(dsNeed, dsFound))
              throw new IllegalStateException(MessageFormat
                  .format(Lsres.get().getString("spcErrIncompatibleChannel"), dsNeed,
                      dsFound));
          }

          final Integer arcIndex = consolFunIntegerMap.get(cFun);
          if (arcIndex == null)
            throw new IllegalStateException(MessageFormat
                .format(Lsres.get().getString("spcErrArchiveNotFound"), cFun,
                    consolFunIntegerMap));

          // Null dates fall back to the archive's own start and end inside fetchData.
          final FetchData fetchData = fetchData(cFun, arcIndex, key,
              startDate == null ? null : Util.getTimestamp(startDate),
              endDate == null ? null : Util.getTimestamp(endDate));
          final long[] timestamps = fetchData.getTimestamps();
          final double[] values = fetchData.getValues(StatisticsHelper.toDataSetName(key, id));
          // values[i] belongs to timestamps[i]; NaN rows are kept here, whereas the table variant
          // skips them.
          for (int i = 0, length = timestamps.length; i < length; i++) {
            long timestamp = timestamps[i];
            result.put(Util.getDate(timestamp), values[i]);
          }
        } else
          throw new IllegalStateException(MessageFormat
              .format(Lsres.get().getString("spcErrUnknownAggregation"), aggregation, id));
      }
    }

    return result;
  }

  public boolean getAllowUpdateDb() {

    return allowUpdateDb;
  }

  public void setAllowUpdateDb(boolean allowUpdateDb) {

    this.allowUpdateDb = allowUpdateDb;
  }

  /*
  Returns
               Aggregated values
     Period, Min, Max, Average, Total or Last
      Min,
     Hour,
      Day
      ...
   */
  public synchronized DataTable getAggregatedStats() {
    // Covers every known record key.
    return getAggregatedStats(sampleRecordKeys);
  }


  /**
   * Zero keys query with a null key, one key returns that key's table directly, and more keys nest
   * one table per key under FORMAT_AGGREGATED_BY_KEYS sorted by key, e.g. keys {b, a} give two
   * records in the order a, b.
   */
  public synchronized DataTable getAggregatedStats(Collection<String> keys) {
    TableFormat aggregatedStatisticsFormat = aggregatedStatsFormat();

    DataTable result;
    if (keys.size() == 0) {
      result = getAggregatedStats(null, aggregatedStatisticsFormat);
    } else if (keys.size() == 1) {
      String key = keys.iterator().next();
      result = getAggregatedStats(key, aggregatedStatisticsFormat);
    } else {
      result = new SimpleDataTable(StatisticsHelper.FORMAT_AGGREGATED_BY_KEYS);
      for (String key : keys)
        result.addRecord(new Object[] { key, getAggregatedStats(key, aggregatedStatisticsFormat) });
      result.sort(DEFAULT_KEY, true);
    }
    return result;
  }

  /**
   * An unknown aggregation or a period that matches no rate gives NaN; otherwise the last row of
   * that rate's archive is read.
   */
  public synchronized Double getLastValue(String recordKey, int timeHelperPeriod, int aggregation) {
    ConsolFun consolFun = StatisticsHelper.AGGREGATION_TO_CONSOLIDATION.get(aggregation);

    if (consolFun != null) {
      for (StatsRate statsRate : StatsRate.values()) {
        if (statsRate.getTimeUnit() == timeHelperPeriod)
          return getLastValue(recordKey, statsRate, consolFun);
      }
    }

    return Double.NaN;
  }

  /**
   * Returns whether the derived heartbeat differs, so two periods mapping to the same heartbeat
   * return false. Open data sources receive getHeartBeat(), which ignores this value when the
   * properties carry a non-zero heartbeat.
   */
  public synchronized boolean setSyncPeriod(long millis) {
    long newHeartbeat = StatisticsHelper.heartbeatFromMilliseconds(millis);
    boolean changed = syncHeartbeat != newHeartbeat;

    if (changed) {
      syncHeartbeat = newHeartbeat;

      try {
        if (dbIsOpened()) {
          // Pushes the heartbeat into every existing data source, so the open db follows without a
          // rebuild.
          for (int i = db.getDsCount() - 1; i >= 0; i--) {
            db.getDatasource(i).setHeartbeat(getHeartBeat());
          }
        }
      } catch (IOException e) {
        logError(e);
      }
    }

    return changed;
  }

  /*
  Call this method when associated remote object moved to another place ONLINE (in real time). Othervise
  call setId only.
  !When DB is opened: move DB file to new location
   */
  public synchronized void moveTo(String newContextPath) {
    // dbPath depends on id, so the path is taken before and after setId.
    String oldDbPath = dbPath();
    setId(newContextPath);
    String newDbPath = dbPath();

    if (!com.renretec.aggregate.common.util.Util.equals(oldDbPath, newDbPath)) {
      // Only an open db is closed, moved and reopened; with no open db only the id changes and the
      // stored data stays at the old path.
      if (dbIsOpened()) {
        close();
        move(oldDbPath, newDbPath);
      }
      Log.STATISTICS.debug("Statistics moved from: " + oldDbPath + " to: " + newDbPath);
    }
  }

  /**
   * Produces the single record that the restoring constructor reads back.
   */
  public synchronized DataTable toDataTable() {
    DataRecord rec = new DataRecord(FORMAT);

    fillDataRecord(rec);

    return rec.wrap();
  }

  /**
   * Does nothing when db is null or already closed, so finalize, init, destroy and moveTo can all
   * call it.
   */
  public synchronized void close() {
    if (dbIsOpened()) {
      try {
        db.close();
      } catch (IOException e) {
        logError(e);
      }
    }
  }

  /**
   * Closes before removing the storage; a removal failure is logged, not thrown.
   */
  public synchronized void destroy() {
    close();
    try {
      getStatisticsStorage().destroy();
      Log.STATISTICS.debug("Statistics destroyed: " + id);
    } catch (IOException e) {
      Log.STATISTICS.error("Unable to destroy statistics storage " + id, e);
    }
  }

  private void logError(Exception e) {
    Log.STATISTICS.error(id + ": " + e.getMessage(), e);
  }

  /**
   * Closes any db and empties the index map, so dbIsOpened is false until createDb runs;
   * properties are replaced with ones rebuilt from the argument's DataRecord only when they differ
   * from the current ones.
   */
  private void init(String contextFullName, ChannelProperties properties) {
    close();
    setId(contextFullName);

    ratesToArchiveIndexes = new HashMap<>();

    if (!Objects.equals(properties, this.properties))
      this.properties = new ChannelProperties(properties.toDataRecord());
  }

  /**
   * Builds the archive layout from the current properties, then adds data sources for recordKeys.
   */
  protected void createDb(Collection<String> recordKeys, long startTime) {
    RrdDef rrdDef = createRrdDefWithArchives(properties, startTime);
    createDbByDef(rrdDef, recordKeys);
  }

  private void createDbByDef(RrdDef rrdDef, Collection<String> recordKeys) {
    // The key set is replaced before the early return, so it is updated even when no db is
    // created.
    sampleRecordKeys = new HashSet<>(recordKeys);

    // nothing to create without archives or record keys
    if (rrdDef.getArcCount() <= 0 || recordKeys.isEmpty())
      return;

    // Each key becomes a source bounded by the properties' RRD min and max; sources already in the
    // definition keep theirs.
    for (String key : recordKeys) {
      addDataSourceIfAbsent(rrdDef, StatisticsHelper.toDataSetName(key, id), properties.getRrdMinValue(),
          properties.getRrdMaxValue());
    }
    try {
      // mkdir creates only the last directory level; a failure is logged and creating the db is
      // attempted anyway.
      File statsDir = new File(statisticsFolder());
      if (!statsDir.exists())
        if (!statsDir.mkdir())
          Log.STATISTICS.error("Directory to store statistics databases was not created: " + id, new Throwable());

      // On failure db keeps its previous value, which is null or already closed in every caller,
      // so dbIsOpened stays false.
      db = new RrdDb(rrdDef, backendFactory());
      if (Log.STATISTICS.isDebugEnabled()) {
        StringBuilder sb = new StringBuilder();
        for (DsDef dsDef : rrdDef.getDsDefs()) {
          sb.append(" '").append(dsDef.dump()).append("'");
        }
        Log.STATISTICS.debug("Statistics created: " + id + sb.toString());
      }
    } catch (Exception e) {
      logError(e);
    }
  }

  /**
   * min must be below max only when out-of-range handling is non-zero; e.g. min 10 and max 10 with
   * handling on throws.
   */
  private void validateParameters(ChannelProperties p) {
    boolean filterIsEnabled = p.getOutOfRangeValuesHandling() != 0;
    if (filterIsEnabled && p.getMinValue() >= p.getMaxValue()) {
      throw new IllegalArgumentException(Lsres.get().getString("spcMinMaxError"));
    }
  }

  private void recreateDbWithKeepingData(ChannelProperties newProperties) throws IOException {
    // The clone is taken before init, because init closes db; the new db reuses the clone's start
    // time so the old rows fit into it.
    RrdDb tmpDb = RrdDbTmp.cloneDb(db);
    init(id, newProperties);
    // When the new storage value is 2, the file at the old db's path is deleted after init closed
    // it.
    removeOldDbFileIfSwitchingToMemory(newProperties.getStorage());
    createDb(sampleRecordKeys, tmpDb.getRrdDef().getStartTime());
    if (dbIsOpened()) {
      try {
        // If the old state cannot be copied, the new db stays open but empty.
        tmpDb.copyStateTo(db);
      } catch (Exception e) {
        Log.STATISTICS.debug("Old stats data is incompatible with new properties, so leave new Db empty: " + id, e);
      }
    }
    tmpDb.close();
  }

  private boolean dbIsOpened() {

    return db != null && !db.isClosed();
  }

  /**
   * E.g. folder "/data/stats" and id "root.dev1" give "/data/stats/root.dev1.rrd".
   */
  protected String dbPath() {
    return FilenameUtils.concat(statisticsFolder(), id + FILE_EXTENSION);
  }

  private void addDataSourceIfAbsent(RrdDef rrdDef, String dataSourceKey, double min, double max) {
    // DsType comes from the properties' type name through valueOf; RRD4J's addDatasource throws
    // IllegalArgumentException for a duplicate name, which is swallowed so the existing source
    // keeps its definition.
    DsDef dsDef = new DsDef(dataSourceKey, DsType.valueOf(properties.getType()), getHeartBeat(), min, max);
    try {
      rrdDef.addDatasource(dsDef);
    } catch (IllegalArgumentException e) {
      // data source is already defined
    }
  }

  /**
   * The index map is cleared and refilled while the definition is built, so the map matches the
   * RrdDef that the db is then created from.
   */
  protected RrdDef createRrdDefWithArchives(ChannelProperties properties, long startTime) {
    RrdDef rrdDef;
    // BEGIN CRITICAL SECTION
    synchronized (ratesToArchiveIndexes) {
      ratesToArchiveIndexes.clear();

      // Step goes from milliseconds to seconds by integer division, e.g. 60000 ms gives 60 s;
      // store periods below are in milliseconds as well.
      Long stepInSeconds = properties.getStep() / 1000;
      rrdDef = new RrdDef(dbPath(), stepInSeconds);
      rrdDef.setVersion(1);
      // Starting one second before the first sample lets RRD4J accept an update at startTime.
      rrdDef.setStartTime(startTime - 1);
      DataRecord rProperties = properties.toDataRecord();

      // archives are added in reverse order of rates
      StatsRate[] rates = StatsRate.values();

      // Every rate gets an entry, empty when its store period is null or 0, so lookups by rate
      // find a map for each rate.
      for (int i = rates.length - 1; i >= 0; i--) {
        StatsRate statsRate = rates[i];

        Long statsRateInSeconds = statsRate.getDurationInSeconds();
        // steps = rate duration / step, e.g. a 3600 s rate with a 60 s step gives 60 steps per
        // row; rows = store period / rate duration, e.g. 604800000 ms at 3600 s gives 168 rows.
        int steps = truncateLongToInteger(statsRate, statsRateInSeconds / stepInSeconds, "Steps");
        Long storePeriod = rProperties.getLong(statsRate.getField());
        HashMap<ConsolFun, Integer> funToArchive = new HashMap<>();
        ratesToArchiveIndexes.put(statsRate, funToArchive);
        if (storePeriod != null && storePeriod != 0) {
          long storePeriodInSeconds = storePeriod / 1000;
          int rows = truncateLongToInteger(statsRate, storePeriodInSeconds / statsRateInSeconds, "Rows");
          // funToArchive is already in the index map, so whatever addArchives records in it
          // becomes that rate's index entries.
          StatisticsHelper.addArchives(rrdDef, steps, rows, properties.getXff().floatValue(), rProperties, funToArchive);
        }
      }
    }
    // END CRITICAL SECTION
    return rrdDef;
  }

  /**
   * Clamps at Integer.MAX_VALUE and logs an error instead of failing.
   */
  private int truncateLongToInteger(StatsRate statsRate, long longValue, String parameter) {
    int result;
    if (longValue >= Integer.MAX_VALUE) {
      result = Integer.MAX_VALUE;
      Log.STATISTICS.error(id + ": " + parameter + " for: " +
          statsRate + " is greater than Integer.MAX_VALUE and will be truncated - " + longValue);
    } else {
      result = (int) longValue;
    }

    return result;
  }

  @SuppressWarnings("TypeMayBeWeakened")
  private void fillDbSampleAndUpdate(Map<String, Number> samples, long timestamp) {
    Sample sample = null;
    try {
      sample = db.createSample(timestamp);
      for (String key : samples.keySet()) {
        Double v = preprocess(samples.get(key));
        sample.setValue(StatisticsHelper.toDataSetName(key, id), v);
      }
      updateDbSample(sample);
    } catch (Exception e) {
      Log.STATISTICS.error(id + ", " + (sample != null ? ", " + sample.dump() : "") + ": " + e.getMessage(), e);
    }
  }

  /**
   * IllegalArgumentException and ArithmeticException from the update, such as a sample time not
   * after the last update, are logged at debug only; IO errors are logged at error level.
   */
  private void updateDbSample(Sample sample) {
    try {
      sample.update();
    } catch (IllegalArgumentException | ArithmeticException e) {
      Log.STATISTICS.debug(id + ", " + sample.dump() + ": " + e.getMessage());
    } catch (IOException e) {
      Log.STATISTICS.error(id + ", " + sample.dump() + ": " + e.getMessage(), e);
    }
  }


  /**
   * Null becomes 0 when null handling is 2 and NaN otherwise, and NaN returns at once, skipping
   * range handling. With out-of-range handling 3, a value outside the bounds is clamped to the
   * nearer one, e.g. min 0, max 100: 120 gives 100 and -5 gives 0; a null bound leaves that side
   * open.
   */
  protected Double preprocess(Number sample) {
    Double result;
    if (sample == null) {
      if (2 == properties.getNullValuesProcessing()) {
        result = 0d;
      } else
        return Double.NaN;
    } else
      result = sample.doubleValue();

    if (3 == properties.getOutOfRangeValuesHandling()) {
      boolean lessThanMin = properties.getMinValue() != null && result < properties.getMinValue();
      boolean greaterThanMax = properties.getMaxValue() != null && result > properties.getMaxValue();
      if (lessThanMin || greaterThanMax) {
        return lessThanMin ? properties.getMinValue() : properties.getMaxValue();
      }
    }

    return result;
  }

    /*
    Move with the content of source
   */

  private void move(String oldDbPath, String newDbPath) {
    try {
      getStatisticsStorage().move(newDbPath);

      try {
        db = new RrdDb(newDbPath, backendFactory());
      } catch (Exception e) {
        Log.STATISTICS.error("Failed load a moved statistics, so creating empty new one:" + id + ": " + e.getMessage(), e);
        init(id, properties);
      }
    } catch (IOException e) {
      Log.STATISTICS.error(String.format("Error renaming file from: '%s' to: '%s'", oldDbPath, newDbPath), e);
    }
  }

  private void removeOldDbFileIfSwitchingToMemory(int storage) throws IOException {
    if (storage == 2) {
      File fileToRemove = new File(db.getPath());
      StatisticsHelper.repeatedlyDelete(fileToRemove, this);
    }
  }

  /**
   * Looked up on each call from the current storage property; null when that backend is
   * unavailable.
   */
  private RrdBackendFactory backendFactory() {
    return StatisticsHelper.BACKEND_FACTORY_MAP.get(properties.getStorage());
  }


  /**
   * Decides whether result tables carry a key column.
   */
  protected boolean sampleIsMultiRecord() {
    return properties.isUseKeyField() || sampleRecordKeys.size() > 1;
  }

  private TableFormat rawStatsFormat() {
    // Cloned so removing fields does not change the shared format.
    TableFormat resultFormat = StatisticsHelper.FORMAT_RAW.clone();
    removeDisabledConsolFunFields(resultFormat, false);


    /*
    The key field is kept only when the sample has several record keys or the key field is used.
    */
    if (!sampleIsMultiRecord())
      resultFormat.removeField(DEFAULT_KEY);

    return resultFormat;
  }

  private TableFormat aggregatedStatsFormat() {
    TableFormat resultFormat = StatisticsHelper.FORMAT_AGGREGATED.clone();
    removeDisabledConsolFunFields(resultFormat, true);
    return resultFormat;
  }

  /**
   * One record per rate with its time unit in "period"; values are filled only with an open db, so
   * a closed db gives periods without values.
   */
  private DataTable getAggregatedStats(String recordKey, TableFormat format) {
    DataTable resultTable = new SimpleDataTable(format);
    for (StatsRate statsRate : StatsRate.values()) {
      DataRecord rec = resultTable.addRecord();

      rec.setValue("period", statsRate.getTimeUnit());

      if (dbIsOpened()) {
        fillResultRecordWithAggregatedStats(rec, recordKey, statsRate);
      }
    }
    return resultTable;
  }


  /**
   * NaN when the rate has no archives or the function has no archive for it.
   */
  protected synchronized Double getLastValue(String recordKey, StatsRate statsRate, ConsolFun consolFun) {
    final Map<ConsolFun, Integer> consolFunIntegerMap = ratesToArchiveIndexes.get(statsRate);

    if (consolFunIntegerMap != null) {
      final Integer archIndex = consolFunIntegerMap.get(consolFun);

      if (archIndex != null && consolFun != null)
        return fetchLastValue(consolFun, archIndex, recordKey);
    }
    return Double.NaN;
  }

  /**
   * Each function whose enable flag is false in the cached properties loses its column and its
   * naming part; with setNamingExpression the remaining parts are joined into the naming
   * expression, e.g. parts p1 and p2 give "p1 + '; ' + p2".
   */
  private void removeDisabledConsolFunFields(TableFormat resultFormat, boolean setNamingExpression) {
    DataRecord rProperties = propertiesTableCache.getTransformOf(properties).rec();

    Map<String, String> namingExpressionParts = (Map<String, String>) StatisticsHelper.NAMING_EXPRESSION_PARTS.clone();

    for (String consolFunFieldName : StatisticsHelper.CONSOL_FUN_TO_FIELD.values()) {
      Boolean consolFunIsDisabled = !rProperties.getBoolean(consolFunFieldName);
      if (consolFunIsDisabled) {
        resultFormat.removeField(consolFunFieldName);
        namingExpressionParts.remove(consolFunFieldName);
      }
    }

    if (setNamingExpression) {
      String expression = StringUtils.join(namingExpressionParts.values(), " + '; ' + ");
      resultFormat.setNamingExpression(expression);
    }
  }

  /**
   * Reuses the record for the same end date and key, so values of several functions for one row
   * share a record.
   */
  private DataRecord getOrAddRawStatsResultRecord(DataTable result, String recordKey, Date startDate, Date endDate,
      HashMap<StatisticsHelper.DateAndKey, DataRecord> recordsCache) {
    StatisticsHelper.DateAndKey dateAndKey = new StatisticsHelper.DateAndKey(endDate, recordKey);
    DataRecord rec = recordsCache.get(dateAndKey);
    if (rec == null) {
      rec = result.addRecord();
      rec.setValue("startDate", startDate);
      rec.setValue("endDate", endDate);
      if (sampleIsMultiRecord())
        rec.setValue(DEFAULT_KEY, recordKey);
      recordsCache.put(dateAndKey, rec);
    }
    return rec;
  }

  /**
   * The window ends at the db's last archive update time and spans one rate duration back. The
   * minutely rate uses its last row directly, with NaN turned into null; longer rates aggregate
   * rows of a finer rate whose archive covers the window.
   */
  private void fillResultRecordWithAggregatedStats(DataRecord rec, String recordKey, StatsRate rate) {
    String dsName = StatisticsHelper.toDataSetName(recordKey, id);

    try {
      long endTime = db.getLastArchiveUpdateTime();
      long startTime = endTime - rate.getDurationInSeconds();

      for (ConsolFun cFunc : StatisticsHelper.CONSOL_FUN_TO_FIELD.keySet()) {
        String cFuncField = StatisticsHelper.CONSOL_FUN_TO_FIELD.get(cFunc);
        boolean cFuncIsEnabled = rec.getFormat().hasField(cFuncField);

        if (cFuncIsEnabled) {
          try {
            Double aggregate = null;
            if (StatsRate.MINUTELY.equals(rate)) {
              Double lastValue = getLastValue(recordKey, StatsRate.MINUTELY, cFunc);
              aggregate = Double.isNaN(lastValue) ? null : lastValue;
            } else {
              StatsRate baseRate = findBaseRate(rate, cFunc, rate.getDurationInSeconds());
              if (baseRate != null)
                //base rate can be null if DB is empty
                aggregate = aggregate(rate, baseRate, cFunc, recordKey, dsName, startTime);
            }
            rec.setValue(cFuncField, aggregate);
          } catch (IOException e) {
            logError(e);
          }
        }
      }
    } catch (IOException e) {
      logError(e);
    }
  }

  /**
   * Walks down through getPreviousRate until a rate whose archive for cFunc, taken as rows + 1
   * steps, spans more than durationInSeconds, e.g. for 86400 s an hourly archive of 24 rows gives
   * 25 × 3600 = 90000 > 86400 and qualifies. Returns null once the walk reaches a null rate.
   */
  protected StatsRate findBaseRate(StatsRate rate, ConsolFun cFunc, long durationInSeconds) throws IOException {
    if (rate == null)
      return null;

    StatsRate previousRate = rate.getPreviousRate();
    Map<ConsolFun, Integer> cFunToArchiveIndex = ratesToArchiveIndexes.get(previousRate);
    boolean hasArchives = cFunToArchiveIndex != null && !cFunToArchiveIndex.isEmpty();
    if (hasArchives) {
      Archive archive = db.getArchive(cFunToArchiveIndex.get(cFunc));
      int increasedRows = archive.getRows() + 1;
      long archiveDuration = increasedRows * archive.getArcStep();
      if (archiveDuration > durationInSeconds)
        return previousRate;
    }

    // can be null if DB is empty
    return findBaseRate(previousRate, cFunc, durationInSeconds);
  }

  /**
   * Fetches base-rate rows from startTime to the archive end and needs enough valid values: the
   * non-NaN count divided by the expected row count must reach 1 - xff. E.g. an hour from 60 s
   * rows expects 60 rows, and xff 0.5 needs at least 30 valid values.
   */
  private Double aggregate(StatsRate rate, StatsRate baseRate, ConsolFun cFunc, String recordKey, String dsName,
      long startTime) throws IOException {
    Integer archiveIndex = ratesToArchiveIndexes.get(baseRate).get(cFunc);
    FetchData fetchData = fetchData(cFunc, archiveIndex, recordKey, startTime, null);

    // If getValues fails, the empty array makes the count check fail unless xff is 1.
    double values[] = new double[0];
    try {
      values = fetchData.getValues(dsName);
    } catch (Exception e) {
      logError(e);
    }

    double archiveRows = (double) rate.getDurationInSeconds() / baseRate.getDurationInSeconds();

    if (values.length < archiveRows) {
      logError(new Exception("Fetched values number less than archive step"));
    }

    boolean enoughData = notNullValuesCount(values) / archiveRows >= (1.0f - properties.getXff());

    Double result = null;
    if (enoughData) {
      try {
        DataProcessor dataProcessor = new DataProcessor(fetchData.getRequest().getFetchStart(),
            fetchData.getRequest().getFetchEnd());
        // "dsName" names the fetched source, and "variable" applies cFunc's Variable to it.
        dataProcessor.addDatasource("dsName", dsName, fetchData);
        dataProcessor.addDatasource("variable", "dsName", cFunc.getVariable());
        dataProcessor.processData();
        Variable.Value variable = dataProcessor.getVariable("variable");
        result = variable.value;

        // For TOTAL the result is divided by the gap between the first two processed timestamps.
        if (cFunc.equals(ConsolFun.TOTAL)) {
          long[] timestamps = dataProcessor.getTimestamps();
          if (timestamps.length >= 2) {
            result /= timestamps[1] - timestamps[0];
          }
        }
      } catch (Exception e) {
        Log.STATISTICS.info("Can't calculate data source aggregation value '" + dsName + "' for channel: " + dbPath());
      }
    }
    return result;
  }

  /**
   * Counts as a double, so the ratio in aggregate is a floating-point division.
   */
  private double notNullValuesCount(double[] values) {
    double notNullValuesCount = 0;
    for (double value : values) {
      if (!Double.isNaN(value)) {
        notNullValuesCount++;
      }
    }
    return notNullValuesCount;
  }

  /**
   * A null start means the archive start (not below 0) and a null end means the archive end; a
   * start after the end collapses to the end, giving one row. A non-empty key filters the request
   * to that key's source, and an exception thrown inside fetchData comes out as IOException
   * carrying its cause.
   */
  private FetchData fetchData(ConsolFun consolFun, int archiveIndex, String recordKeyOrNull, Long startTime, Long endTime) throws IOException {
    Archive archive = db.getArchive(archiveIndex);

    if (startTime == null)
      startTime = Math.max(archive.getStartTime(), 0L);
    if (endTime == null)
      endTime = archive.getEndTime();

    if (startTime > endTime) {
      startTime = endTime;
    }


    FetchRequest fetchRequest = db.createFetchRequest(consolFun, startTime, endTime);

    if (!StringUtils.isEmpty(recordKeyOrNull))
      fetchRequest.setFilter(StatisticsHelper.toDataSetName(recordKeyOrNull, id));
    try {
      return (FetchData) FETCH_DATA_METHOD.invoke(archive, fetchRequest);
    } catch (InvocationTargetException ex) {
      throw new IOException(ex.getTargetException().getMessage(), ex.getTargetException());
    } catch (IllegalArgumentException | IllegalAccessException ex) {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  /**
   * Starting at the archive's end time makes exactly one row come back; any other count is logged
   * and NaN returned, as is a missing data source.
   */
  private Double fetchLastValue(ConsolFun consolFun, Integer archIndex, String recordKey) {
    Double result = Double.NaN;
    if (dbIsOpened()) {
      try {
        String dsName = StatisticsHelper.toDataSetName(recordKey, id);

        if (db.getDatasource(dsName) != null) {
          // fetch only the last row of the archive
          long startTime = db.getArchive(archIndex).getEndTime();
          FetchData fetchData = fetchData(consolFun, archIndex, recordKey, startTime, null);

          double[] values = fetchData.getValues(dsName);
          if (values != null && values.length == 1)
            result = new Double(values[0]);
          else {
            Log.STATISTICS.warn(MessageFormat.format(
                "Error getting last value for statistics with id: ''{0}'' function: ''{1}'' index: ''{2}'' recordKey: ''{3}''. Got values: {4}",
                id, consolFun, archIndex, recordKey, Arrays.toString(values)));
          }
        }
      } catch (Exception e) {
        logError(e);
      }
    }
    return result;
  }

  /**
   * With all keys, values hold every data source in fetch order and getDsNames maps each column to
   * its key; with one key the request was filtered, so getDsNames()[0] names that key's source.
   * Each row's start is its end minus the archive step, and NaN rows are skipped.
   */
  private void fillDataTableWithRawStats(DataTable result, String recordKey, boolean includeAllKeys, ConsolFun cFun,
      FetchData fetchData, HashMap<StatisticsHelper.DateAndKey, DataRecord> recordsCache) {
    long[] timestamps = fetchData.getTimestamps();
    double[][] valuesArray;
    if (includeAllKeys) {
      valuesArray = fetchData.getValues();
    } else {
      valuesArray = new double[1][];
      valuesArray[0] = fetchData.getValues(StatisticsHelper.toDataSetName(recordKey, id));
    }

    for (int iKey = 0, valuesArrayLength = valuesArray.length; iKey < valuesArrayLength; iKey++) {
      double[] values = valuesArray[iKey];
      String valueKey = recKey(fetchData.getDsNames()[iKey]);

      long arcStep = fetchData.getArcStep();
      for (int i = 0; i < fetchData.getRowCount(); i++) {
        long timestamp = timestamps[i];
        double value = values[i];
        Date endDate = Util.getDate(timestamp);
        Date startDate = Util.getDate(timestamp - arcStep);
        if (!Double.isNaN(value)) {
          DataRecord rec = getOrAddRawStatsResultRecord(result, valueKey, startDate, endDate, recordsCache);
          rec.setValue(StatisticsHelper.CONSOL_FUN_TO_FIELD.get(cFun), value);
        }
      }
    }
  }

  /**
   * Maps a data source name back to its record key by a direct match first, then by reversing
   * toDataSetName over the known keys; an unmatched name is logged and returned unchanged.
   */
  private String recKey(String dsName) {
    if (sampleRecordKeys.contains(dsName))
      return dsName;
    else {
      for (String recordKey : sampleRecordKeys) {
        if (com.renretec.aggregate.common.util.Util.equals(dsName, StatisticsHelper.toDataSetName(recordKey, id))) {
          return recordKey;
        }
      }
    }

    Log.STATISTICS.error("Can't restore record key by data source name: " + dsName, new Throwable(id));
    return dsName;
  }

  protected void fillDataRecord(DataRecord rec) {
    try {
      // Checked only when assertions are enabled.
      assert !StringUtils.isEmpty(id) : "Id can not be empty";
      rec.setValue(Statistics.F_PROPERTIES, propertiesTableCache.getTransformOf(properties));
      rec.setValue(Statistics.F_HEARTBEAT, syncHeartbeat);
      // BEGIN CRITICAL SECTION
      synchronized (ratesToArchiveIndexes) {
        rec.setValue(Statistics.F_RATES_TO_ARCHIVE_INDEXES, StatisticsHelper.rateIndexesToDataTable(ratesToArchiveIndexes));
      }
      // END CRITICAL SECTION
      DataTable dt = new SimpleDataTable(new TableFormat(StatisticsHelper.FF_KEY));
      for (String recordKey : sampleRecordKeys)
        dt.addRecord(new Object[] { recordKey });
      rec.setValue(Statistics.F_RECORD_KEYS, dt);
    } catch (IllegalArgumentException e) {
      logError(e);
    }
  }

  /**
   * Returns the live set, which createDbByDef may replace with a new one.
   */
  public Set<String> getKeys() {
    return sampleRecordKeys;
  }

  /**
   * Compares the archive count in the index map with the db header; a mismatch, e.g. 8 indexes
   * against 6 archives, rebuilds the db and the index map from the current properties, keeping
   * data where the state copy succeeds.
   */
  private void fixIndexIfNeeded() {
    if (dbIsOpened()) {
      try {
        int archivesCount = countStatisticsArchives();

        int dbArchivesCount = db.getHeader().getArcCount();

        if (archivesCount != dbArchivesCount) {
          synchronized (this) {
            Log.STATISTICS.warn("Statistics index is corrupted, trying to restore: " + dbPath());
            boolean success = false;

            try {
              recreateDbWithKeepingData(properties);

              success = true;
            } catch (IOException e) {
              Log.STATISTICS.warn("Failed to restore: " + dbPath());
              logError(e);
            }

            if (success)
              Log.STATISTICS.warn("Statistics restore successful: " + dbPath());
          }
        }
      } catch (IOException e) {
        logError(e);
      }
    }
  }

  /**
   * Sums the sizes of the per-rate maps, skipping null ones.
   */
  private int countStatisticsArchives() {
    int archivesCount = 0;
    // BEGIN CRITICAL SECTION
    synchronized (ratesToArchiveIndexes) {
      for (Map<ConsolFun, Integer> consolFunIntegerMap : ratesToArchiveIndexes.values()) {
        if (consolFunIntegerMap != null)
          archivesCount += consolFunIntegerMap.size();
      }
    }
    // END CRITICAL SECTION

    return archivesCount;
  }

  /**
   * A non-zero heartbeat in the properties wins; otherwise the heartbeat from setSyncPeriod or the
   * restored record is used.
   */
  public long getHeartBeat() {
    Long heartbeat = properties.getHeartbeat();

    if (heartbeat != null && heartbeat != 0)
      return StatisticsHelper.heartbeatFromMilliseconds(heartbeat);

    return syncHeartbeat;
  }

  /**
   * Single-entry cache: it recomputes only when the source is not equal to the last one, and an
   * equal but distinct source reuses the old result; it has no locking of its own.
   */
  private abstract class TransformCache<O, T> {
    private O object;
    private T transform;

    public T getTransformOf(O source) {
      if (!Objects.equals(source, object)) {
        object = source;
        transform = transform(source);
      }

      return transform;
    }

    public abstract T transform(O source);
  }
}
