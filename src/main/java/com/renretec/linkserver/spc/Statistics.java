/*
 * Stores numeric samples in an rrd4j round-robin database where each record key becomes one data
 * source, and reads them back as raw per-row tables, per-rate aggregate tables, time-to-value maps
 * or a single last value. Archives are built for each StatsRate from the channel properties, and
 * ratesToArchiveIndexes maps each rate and consolidation function to an archive index, which every
 * read path uses to find its archive. The db is created lazily by the first update, and rebuilt
 * with its data copied over when new keys arrive or the properties change. The instance state can
 * be written to a DataRecord in FORMAT and rebuilt by the DataRecord constructor, which reopens
 * the db file at the path derived from the id. Most public methods synchronize on the instance,
 * and the non-public Archive.fetchData is reached through reflection.
 */
package com.renretec.linkserver.spc;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;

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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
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

public class Statistics
{
    protected static final Logger LOGGER = Logger.getLogger("ag.statistics");
    /**
     * Serves two roles: it is the sample key that single-value updates are stored under, and it is
     * the name of the key column in raw and per-key aggregated tables.
     */
    static final String DEFAULT_KEY = "key";
    
    public static final String F_PROPERTIES = "properties";
    public static final String F_HEARTBEAT = "heartbeat";
    public static final String F_ID = "id";
    public static final String F_RATES_TO_ARCHIVE_INDEXES = "ratesToArchiveIndexes";
    public static final String F_RECORD_KEYS = "recordKeys";
    /**
     * Layout of the serialized state written by toDataTable and read by the DataRecord
     * constructor; its fields are added in the static block below.
     */
    public static final TableFormat FORMAT = new TableFormat(1, 1);

    private static final String FILE_EXTENSION = ".rrd";
    /**
     * Mutable and shared by every instance; dbPath reads it on each call, so changing it changes
     * where all instances create, open and delete their files.
     */
    private static String DIRECTORY;
    /**
     * Two default steps, converted from milliseconds to seconds; used as the heartbeat of new data
     * sources until setSyncPeriod or a restored record replaces it.
     */
    private static final long DEF_HEARTBEAT;
    /**
     * Handle to the non-public Archive.fetchData; every read of archive rows goes through it.
     */
    private static final Method FETCH_DATA_METHOD;

    static
    {
        FORMAT.addField('T', F_PROPERTIES, "Statistics properties", new StatisticsChannelProperties().toDataTable());
        FORMAT.addField('L', F_HEARTBEAT, "Heartbeat", 60L);
        FORMAT.addField('S', F_ID, "Id");
        FORMAT.addField('T', F_RATES_TO_ARCHIVE_INDEXES, "Rates To Archive Indexes");
        FORMAT.addField('T', F_RECORD_KEYS, "Sample Record Keys");
        // For example, a default step of 60000 ms gives 2 * 60000 / 1000 = 120 seconds.
        DEF_HEARTBEAT = 2 * StatisticsChannelProperties.FF_STEP.getDefaultValue() / 1000;
        Method tmpMethod = null;
        try {
            // Archive.fetchData is not public, so it is accessed via reflection
            tmpMethod = Archive.class.getDeclaredMethod("fetchData", FetchRequest.class);
            // If the method is missing or cannot be made accessible, the IllegalStateException
            // makes class initialization fail, so no instance can be created.
            tmpMethod.setAccessible(true);
            FETCH_DATA_METHOD = tmpMethod;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        // The default location is a "statistics" folder under the process working directory.
        setDirectory(FilenameUtils.concat(System.getProperty("user.dir"), "statistics"));
    }

    protected String id;
    protected StatisticsChannelProperties properties;
    protected long heartBeat = DEF_HEARTBEAT;
    /**
     * Null until the first update creates it, unless the constructor reopens an existing file; it
     * may also hold a closed db, which dbIsOpened treats the same as null.
     */
    protected RrdDb db;
    /**
     * For each rate, maps a consolidation function to its archive index in db; an empty inner map
     * means that rate has no archives.
     */
    protected Map<StatsRate, Map<ConsolFun, Integer>> ratesToArchiveIndexes;
    /**
     * Record keys seen in samples; each maps to a data source name through toDataSetName, and more
     * than one key adds a key column to output tables.
     */
    protected Set<String> sampleRecordKeys;

    public static String getDirectory()
    {
        return DIRECTORY;
    }

    public static void setDirectory(String directory)
    {
        DIRECTORY = directory;
    }

    /**
     * Deletes the whole shared directory, including the db files of every instance, not only this
     * one.
     */
    public static void deleteStatsDirectory() throws IOException
    {
        File testStatsDir = new File(Statistics.getDirectory());
        if (testStatsDir.exists())
            StatisticsHelper.repeatedlyDelete(testStatsDir);
    }

    /**
     * Restores an instance from a record produced by toDataTable. If the db file exists, the
     * stored keys and archive map are reused and the file is reopened; otherwise init resets to an
     * empty state and the db is created by the next update.
     */
    public Statistics(DataRecord rec)
    {
        // Set first because backendFactory, used below to open the file, reads the storage setting
        // from properties.
        this.properties = new StatisticsChannelProperties(rec.getDataTable(F_PROPERTIES).rec());
        this.heartBeat = rec.getLong(F_HEARTBEAT);
        this.setId(rec.getString(F_ID));
        this.ratesToArchiveIndexes =
                StatisticsHelper.dataTableToRateIndexes(rec.getDataTable(F_RATES_TO_ARCHIVE_INDEXES));
        // dbPath depends on the id set just above, so the id must be assigned before this check.
        if (new File(dbPath()).exists())
        {
            this.sampleRecordKeys = new HashSet<String>();
            DataTable dtRecKeys = rec.getDataTable(F_RECORD_KEYS);
            if (dtRecKeys != null)
            {
                for (DataRecord r : dtRecKeys)
                {
                    this.sampleRecordKeys.add(r.getString(0));
                }
            }
            try
            {
                this.db = new RrdDb(dbPath(), backendFactory());
                LOGGER.debug("Statistics db is loaded: " + dbPath());
            }
            catch (IOException e)
            {
                // On failure db stays null, so the instance acts as if it had no db and the next
                // update creates a new one.
                logError(e);
            }
        }
        else
        {
            init(id, properties);
        }
    }

    /**
     * Starts without a db; the first update creates it using the sample's keys and time.
     */
    public Statistics(String contextFullName, StatisticsChannelProperties properties)
    {
        init(contextFullName, properties);
    }

    public StatisticsChannelProperties getProperties()
    {
        return this.properties;
    }

    /**
     * Validation runs before any state change, so rejected properties leave the instance
     * untouched. Equal properties do nothing; otherwise an open db is rebuilt with its data kept,
     * while a closed one is just reset.
     */
    public synchronized void applyProperties(StatisticsChannelProperties p)
    {
        validateParameters(p);

        if (!Util.equals(this.properties, p))
        {
            try
            {
                if (dbIsOpened())
                {
                    LOGGER.debug("Applying new properties and recreate db: " + this.id);
                    recreateDbWithKeepingData(p);
                }
                else
                {
                    init(id, p);
                }
            }
            catch (IOException e)
            {
                logError(e);
            }
        }
    }

    /**
     * Clones the db, resets state through init (which closes the old db), builds a db from the new
     * properties with the old keys, then copies the clone's data into it. If the data does not fit
     * the new archives, the new db stays empty.
     */
    private void recreateDbWithKeepingData(StatisticsChannelProperties newProperties) throws IOException
    {
        RrdDb tmpDb = RrdDbTmp.cloneDb(db);
        // Copied because init replaces sampleRecordKeys with an empty set.
        Set<String> oldRecordKeys = new HashSet<String>(this.sampleRecordKeys);
        init(id, newProperties); // NB db change here
        // Must run before createDb, because it reads the file path from the old db, which createDb
        // replaces.
        removeOldDbFileIfSwitchingToMemory(newProperties.getStorage());
        // Reuses the old db's start time rather than the current time for the new definition.
        createDb(oldRecordKeys, tmpDb.getRrdDef().getStartTime());
        if (dbIsOpened())
        {
            try
            {
                tmpDb.copyStateTo(db);
            }
            catch (Exception e)
            {
                LOGGER.debug("Old stats data is incompatible with new properties, so leave new Db empty: " + this.id, e);
            }
        }
        tmpDb.close();
    }

    /**
     * Guards every read and write; a db that was closed (by close, init or a failed rebuild)
     * counts as not opened.
     */
    private boolean dbIsOpened()
    {
        if (this.db != null && !this.db.isClosed())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public String getId()
    {
        return this.id;
    }

    /**
     * An empty or null id is logged with a stack trace but is still stored.
     */
    public void setId(String contextFullName)
    {
        this.id = contextFullName;
        if (StringUtils.isEmpty(this.id))
        {
            LOGGER.error("Id can not be empty", new Throwable());
        }
    }

    /**
     * For example, directory "/srv/statistics" and id "a.b" give "/srv/statistics/a.b.rrd".
     */
    protected String dbPath()
    {
        return FilenameUtils.concat(DIRECTORY, this.id + FILE_EXTENSION);
    }

    public boolean update(Number sample)
    {
        return this.update(sample, new Date());
    }

    /**
     * A single value is stored under DEFAULT_KEY, so it is the same as a one-entry map update.
     */
    public boolean update(Number sample, Date date)
    {
        final HashMap<String, Number> samples = new HashMap<String, Number>();
        samples.put(DEFAULT_KEY, sample);
        return this.update(samples, date);
    }

    public boolean update(Map<String, Number> samples)
    {
        return this.update(samples, new Date());
    }

    /**
     * @return whether rrd db definition has been changed after update
     */
    public synchronized boolean update(Map<String, Number> samples, Date date)
    {
        boolean dbDefChanged = false;
        final long timestamp = org.rrd4j.core.Util.getTimestamp(date);
        final Set<String> sampleKeys = samples.keySet();

        if (dbIsOpened())
        {
            Set<String> sampleDsNames = new HashSet<String>();
            // Keys are added before any rebuild so that createDbByDef below gets a data source for
            // each of them; a key new to the set marks the definition as changed.
            for (String sampleKey : sampleKeys)
            {
                sampleDsNames.add(StatisticsHelper.toDataSetName(sampleKey));
                dbDefChanged |= sampleRecordKeys.add(sampleKey);
            }

            try
            {
                final List<String> currentDsNames = Arrays.asList(db.getDsNames());
                // The data source names in this sample that the db does not yet have.
                Collection<String> newDsNames = ListUtils.removeAll(sampleDsNames, currentDsNames);
                if (!newDsNames.isEmpty())
                {
                    LOGGER.debug("New Datasets '" + newDsNames + "' is arrived and statistics must be recreated: "
                            + this.id);
                    // Make a copy of db to transfer statistics from it
                    RrdDef rrdDef = this.db.getRrdDef();
                    RrdDb tmpDb = RrdDbTmp.cloneDb(this.db);
                    // Close old db
                    this.db.close();
                    // Create new db by def with new Datasets
                    this.createDbByDef(rrdDef, this.sampleRecordKeys);
                    // Copy statistics from copy to new db
                    tmpDb.copyStateTo(this.db);
                    tmpDb.close();

                    dbDefChanged = true;
                }
            }
            catch(Exception e)
            {
                // If the failure happens after the old db was closed, db stays closed and the
                // check below skips writing this sample.
                LOGGER.error(e.getMessage(),e);
            }
        }
        else
        {
            // createDbByDef copies the key set, so later changes to the caller's map do not reach
            // sampleRecordKeys. The start time becomes one second before this timestamp, which
            // lets this first sample be stored.
            this.createDb(sampleKeys, timestamp);
            dbDefChanged = true;
        }

        // Checked again because creation can leave no db, either when the definition has no
        // archives or when opening fails.
        if (dbIsOpened())
        {
            fillDbSampleAndUpdate(samples, timestamp);
        }

        return dbDefChanged;
    }

    /**
     * One record per rate that has archives, named by the rate field's description in the
     * properties format and holding that rate's raw table.
     */
    public synchronized DataTable getRawStats()
    {
        final DataTable result = new DataTable(StatisticsHelper.FORMAT_RAW_BY_RATE);

        if (dbIsOpened())
        {
            for (StatsRate statsRate : StatsRate.values())
            {
                Map<ConsolFun, Integer> consolFunIntegerMap = this.ratesToArchiveIndexes.get(statsRate);
                if (consolFunIntegerMap.size() > 0)
                {
                    final DataTable rawStats = getRawStats(statsRate);
                    FieldFormat ff = StatisticsChannelProperties.FORMAT.getField(statsRate.getField());
                    result.addRecord(ff.getDescription(), rawStats);
                }
            }
        }

        return result;
    }

    public synchronized DataTable getRawStats(StatsRate rate)
    {
        return getRawStats(null, rate);
    }

    /**
     * The period is matched against each rate's time unit and the first match is used; an unknown
     * period gives an empty table in the raw format.
     */
    public synchronized DataTable getRawStats(String recordKeyOrNull, int period)
    {
        StatsRate rate = null;
        for (StatsRate sr : StatsRate.values())
        {
            if (sr.getTimeUnit() == period)
            {
                rate = sr;
                break;
            }
        }

        if (rate != null)
        {
            return getRawStats(recordKeyOrNull, rate);
        }

        return new DataTable(rawStatsFormat());
    }

    /**
     * Each enabled consolidation function is fetched in turn; recordsCache merges the values for
     * the same end date and key into one row, so a row holds every function's value. A null or
     * empty key means all data sources.
     */
    public synchronized DataTable getRawStats(String recordKeyOrNull, StatsRate rate)
    {
        final DataTable result = new DataTable(rawStatsFormat());
        if(dbIsOpened())
        {
            try
            {
                final boolean includeAllKeys = StringUtils.isEmpty(recordKeyOrNull);
                Map<ConsolFun, Integer> consolFunIntegerMap = this.ratesToArchiveIndexes.get(rate);
                final HashMap<StatisticsHelper.DateAndKey, DataRecord> recordsCache =
                        new HashMap<StatisticsHelper.DateAndKey, DataRecord>();
                for(ConsolFun consolFun : consolFunIntegerMap.keySet())
                {
                    Integer arcIndex = consolFunIntegerMap.get(consolFun);
                    FetchData fetchData = fetchData(consolFun, arcIndex, recordKeyOrNull, null);
                    fillDataTableWithRawStats(result, recordKeyOrNull, includeAllKeys, consolFun, fetchData, recordsCache);
                }

                if (includeAllKeys)
                {
                    // Sorted by end date, and then by key when the table has a key column.
                    result.sort("endDate", true);
                    if (sampleIsMultiRecord())
                    {
                        result.sort(DEFAULT_KEY, true);
                    }
                }
            }
            catch (Exception e)
            {
                logError(e);
            }
        }

        return result;
    }


    /**
     * Maps each row's end time to its value for one key. grouping selects the rate by time unit
     * and aggregation selects the consolidation function. Returns an empty map if no rate matches
     * or no archive exists, and throws if the aggregation is unknown or the data source type
     * differs from the one changeType asks for.
     */
    public synchronized Map<Date, Number> getRawStats(String key, Date startDate, final int grouping,
            final int aggregation, final int changeType) throws IOException
    {
        final HashMap<Date, Number> result = new HashMap<Date, Number>();
        StatsRate rate = null;
        if (dbIsOpened())
        {
            for (StatsRate sr : StatsRate.values())
            {
                if (sr.getTimeUnit() == grouping)
                {
                    rate = sr;
                    break;
                }
            }
            if (rate != null)
            {
                ConsolFun cFun = StatisticsHelper.AGGREGATION_TO_CONSOLIDATION.get(aggregation);
                if (cFun != null)
                {
                    Map<ConsolFun, Integer> consolFunIntegerMap = this.ratesToArchiveIndexes.get(rate);
                    if (consolFunIntegerMap == null || consolFunIntegerMap.get(cFun) == null)
                    {
                        return result;
                    }
                    Datasource datasource = db.getDatasource(StatisticsHelper.toDataSetName(key));
                    if(datasource != null) {
	                    DsType dsNeed = StatisticsHelper.SERIES_TYPE_TO_DS_TYPE.get(changeType);
	                    DsType dsFound = datasource.getType();
	                    if (!Util.equals(dsNeed, dsFound)) {
	                        throw new IllegalStateException(
	                                "Incompatible statistics channel type (need '" + dsNeed + "', found '" + dsFound + "')");
	                    }
                    }
                    Integer arcIndex = consolFunIntegerMap.get(cFun);
                    // A null start date reads from the archive's own start, as fetchData does when
                    // given no start time.
                    FetchData fetchData = fetchData(cFun, arcIndex, key, startDate == null ? null : org.rrd4j.core.Util.getTimestamp(startDate));
                    long[] timestamps = fetchData.getTimestamps();
                    double[] values = fetchData.getValues(StatisticsHelper.toDataSetName(key));
                    // Unknown rows are stored as NaN, and the HashMap has no order, so callers
                    // that need time order must sort the dates.
                    for (int i = 0, length = timestamps.length; i < length; i++)
                    {
                        final long timestamp = timestamps[i];
                        result.put(org.rrd4j.core.Util.getDate(timestamp), values[i]);
                    }
                }
                else
                {
                    throw new IllegalStateException("Unknown aggregation type: " + aggregation + " " + this.id);
                }
            }
        }

        return result;
    }

    public synchronized DataTable getAggregatedStats()
    {
        return getAggregatedStats(this.sampleRecordKeys);
    }

    /**
     * The shape of the result depends on the number of keys: zero or one key gives a flat table
     * with one row per rate, and more keys give one record per key, holding that key's table,
     * sorted by key.
     */
    public synchronized DataTable getAggregatedStats(Collection<String> keys)
    {
        DataTable result;
        final TableFormat aggregatedStatisticsFormat = aggregatedStatsFormat();

        if (keys.size() == 0)
        {
            result = getAggregatedStats(null, aggregatedStatisticsFormat);
        }
        else if (keys.size() == 1)
        {
            String key = keys.iterator().next();
            result = getAggregatedStats(key, aggregatedStatisticsFormat);
        }
        else
        {
            result = new DataTable(StatisticsHelper.FORMAT_AGGREGATED_BY_KEYS);
            for (String key : keys)
            {
                result.addRecord(key, getAggregatedStats(key, aggregatedStatisticsFormat));
            }
            result.sort(DEFAULT_KEY, true);
        }

        return result;
    }

    /**
     * Returns NaN when the aggregation has no consolidation function or no rate has the given time
     * unit.
     */
    public synchronized Float getLastValue(String recordKey, int timeHelperPeriod, int aggregation)
    {
        ConsolFun consolFun = StatisticsHelper.AGGREGATION_TO_CONSOLIDATION.get(aggregation);
        if (consolFun != null)
        {
            for (StatsRate statsRate : StatsRate.values())
            {
                if (statsRate.getTimeUnit() == timeHelperPeriod)
                {
                    return getLastValue(recordKey, statsRate, consolFun);
                }
            }
        }

        return Float.NaN;
    }

    /**
     * Converts the period to a heartbeat through StatisticsHelper and applies it to every data
     * source of an open db; data sources added later use the new value through
     * addDataSourceIfAbsent. It reports a change even when applying it to the db fails.
     */
    public synchronized boolean setSyncPeriod(long millis)
    {
        final long newHeartbeat = StatisticsHelper.heartbeatFromMilliseconds(millis);
        final boolean changed = this.heartBeat != newHeartbeat;
        if (changed)
        {
            this.heartBeat = newHeartbeat;
            try
            {
                if (dbIsOpened())
                {
                    for (int i = this.db.getDsCount() - 1; i >= 0; i--)
                    {
                        this.db.getDatasource(i).setHeartbeat(this.heartBeat);
                    }
                }
            }
            catch (IOException e)
            {
                logError(e);
            }
        }

        return changed;
    }

    /**
     * The id changes first so that dbPath gives the new path. An open db is closed, its file moved
     * and then reopened; without an open db only the id changes, so the next update creates the db
     * at the new path.
     */
    public synchronized void moveTo(String newContextPath)
    {
        final String oldDbPath = dbPath();
        this.setId(newContextPath);
        final String newDbPath = dbPath();
        if (!Util.equals(oldDbPath, newDbPath))
        {
            if (dbIsOpened())
            {
                close();
                move(oldDbPath, newDbPath);
            }
            LOGGER.debug("Statistics moved from: " + oldDbPath + " to: " + newDbPath);
        }
    }

    /**
     * A one-record snapshot in FORMAT that the DataRecord constructor can restore.
     */
    public synchronized DataTable toDataTable()
    {
        DataRecord rec = new DataRecord(FORMAT);
        fillDataRecord(rec);
        return rec.wrap();
    }

    public synchronized void close()
    {
        if (dbIsOpened())
        {
            try
            {
                this.db.close();
            }
            catch (IOException e)
            {
                logError(e);
            }
        }
    }

    public synchronized void destroy()
    {
        // The file is deleted after closing because the open db still uses it.
        this.close(); // close before delete file

        File dbFile = new File(dbPath());
        if (dbFile.exists())
        {
            try
            {
                StatisticsHelper.repeatedlyDelete(dbFile);
            }
            catch (IOException e)
            {
                logError(e);
            }
        }

        LOGGER.debug("Statistics destroyed: " + id);
    }

    private void logError(Exception e)
    {
        LOGGER.error(this.id + ": " + e.getMessage(), e);
    }

    /**
     * Resets the instance to a state with no usable db: the db is closed, and the archive map and
     * keys are emptied, so the next update builds a fresh db from these properties.
     */
    private void init(String contextFullName, StatisticsChannelProperties properties)
    {
        // close before changing db
        this.close();
        this.setId(contextFullName);
        this.ratesToArchiveIndexes = new HashMap<StatsRate, Map<ConsolFun, Integer>>();
        this.sampleRecordKeys = new HashSet<String>();
        // clone to prevent changing properties objects from outside
        this.properties = new StatisticsChannelProperties(properties.toDataRecord());
    }

    protected void createDb(Collection<String> recordKeys, long startTime)
    {
        RrdDef rrdDef = createRrdDefWithArchives(properties, startTime);
        createDbByDef(rrdDef, recordKeys);
    }

    /**
     * sampleRecordKeys is replaced before any other step, even when no db is created. A definition
     * with no archives, such as when every store period is zero, creates no db at all.
     */
    private void createDbByDef(RrdDef rrdDef, Collection<String> recordKeys)
    {
        sampleRecordKeys = new HashSet<String>(recordKeys);
        if (rrdDef.getArcCount() > 0)
        {
            for (String key : recordKeys)
            {
                addDataSourceIfAbsent(rrdDef, StatisticsHelper.toDataSetName(key), properties.getRrdMinValue(), properties.getRrdMaxValue());
            }

            try
            {
                File statsDir = new File(DIRECTORY);
                if (!statsDir.exists())
                {
                    // mkdir creates only the last directory, so a missing parent leaves the
                    // directory absent; the error is logged and opening the db below may then
                    // fail.
                    if (!statsDir.mkdir())
                    {
                        LOGGER.error("Directory to store statistics databases was not created: " + this.id,
                                new Throwable());
                    }
                }

                // The backend, and so whether the db lives in a file or in memory, comes from the
                // storage setting in properties.
                this.db = new RrdDb(rrdDef, backendFactory());
                if (LOGGER.isDebugEnabled())
                {
                    StringBuilder sb = new StringBuilder();
                    for (DsDef dsDef : rrdDef.getDsDefs())
                    {
                        sb.append(" '").append(dsDef.dump()).append("'");
                    }
                    LOGGER.debug("Statistics created: " + this.id + sb.toString());
                }
            }
            catch (Exception e)
            {
                logError(e);
            }
        }
    }

    private void validateParameters(StatisticsChannelProperties p)
    {
	    boolean filterIsEnabled = p.getOutOfRangeValuesHandling() != 0;
	    // Checked only when out-of-range handling is enabled; for example, min 10 and max 10 are
	    // rejected.
	    if (filterIsEnabled && p.getMinValue() >= p.getMaxValue())
	    {
            throw new IllegalArgumentException(Lsres.get().getString("spcMinMaxError"));
	    }
    }

    private RrdBackendFactory backendFactory()
    {
        // The storage code is looked up in StatisticsHelper's map; a code missing from the map
        // yields null.
        return StatisticsHelper.BACKEND_FACTORY_MAP.get(properties.getStorage());
    }

    private void addDataSourceIfAbsent(RrdDef rrdDef, String dataSourceKey, double min, double max)
    {
        // The data source type is the properties type string parsed as a DsType, and the heartbeat
        // is this instance's current value.
        final DsDef dsDef =
                new DsDef(dataSourceKey, DsType.valueOf(properties.getType()), heartBeat, min, max);

        try
        {
            rrdDef.addDatasource(dsDef);
        }
        catch (IllegalArgumentException e)
        {
            // ignore exception thrown because a data source with the same name is already defined
        }
    }

    /**
     * Rebuilds ratesToArchiveIndexes, which is shared instance state, together with a new
     * definition. Every rate gets an entry, left empty when its store period is null or zero, so
     * readers can tell which rates have archives. Store periods and the step are in milliseconds
     * and are converted to seconds.
     */
    protected RrdDef createRrdDefWithArchives(StatisticsChannelProperties properties, long startTime)
    {
        ratesToArchiveIndexes.clear();

        // Integer division truncates, so 1500 ms becomes a 1-second step.
        final Long stepInSeconds = properties.getStep() / 1000;
        RrdDef rrdDef = new RrdDef(dbPath(), stepInSeconds);
        rrdDef.setVersion(1);
        // One second before the first sample, because rrd4j only accepts samples later than the
        // db's last update time, which starts at the start time.
        rrdDef.setStartTime(startTime - 1);

    	final DataRecord rProperties = properties.toDataRecord();
    	final StatsRate[] rates = StatsRate.values();
        for (int i = rates.length - 1; i >= 0; i--)
        {
            StatsRate statsRate = rates[i];
            Long statsRateInSeconds = statsRate.getDurationInSeconds();
            // For example, a 60 s step and an hourly rate of 3600 s give 60 steps per row.
            int steps = truncateLongToInteger(statsRate, statsRateInSeconds / stepInSeconds, "Steps");
            Long storePeriod = rProperties.getLong(statsRate.getField());
            HashMap<ConsolFun, Integer> funToArchive = new HashMap<ConsolFun, Integer>();
            ratesToArchiveIndexes.put(statsRate, funToArchive);
            if (storePeriod != null && storePeriod != 0)
            {
                long storePeriodInSeconds = storePeriod / 1000;
                // For example, an hourly rate kept for 86400000 ms (one day) gives 86400 / 3600 =
                // 24 rows.
                int rows = truncateLongToInteger(statsRate, storePeriodInSeconds / statsRateInSeconds, "Rows");
                StatisticsHelper.addArchives(rrdDef, steps, rows, properties.getXff().floatValue(), rProperties, funToArchive);
            }
        }

        return rrdDef;
    }

    /**
     * Values at or above Integer.MAX_VALUE are clamped to it and an error is logged; smaller
     * values are cast unchanged.
     */
    private int truncateLongToInteger(StatsRate statsRate, long longValue, String parameter)
    {
        final int result;
        if (longValue >= Integer.MAX_VALUE)
        {
            result = Integer.MAX_VALUE;
            LOGGER.error(this.id + ": " + parameter + " for: " + statsRate +
                    " is greater than Integer.MAX_VALUE and will be truncated - " + longValue);
        }
        else
        {
            result = (int)longValue;
        }

        return result;
    }

    /**
     * Builds one sample at the timestamp with a value for every key in the map, after each value
     * passes through preprocess. Data sources whose keys are absent from the map are left unset in
     * the sample, and any failure is logged with the sample dump.
     */
    private void fillDbSampleAndUpdate(Map<String, Number> samples, long timestamp)
    {
        Sample sample = null;
        try
        {
            sample = db.createSample(timestamp);
            for (String key : samples.keySet())
            {
                final Float v = preprocess(samples.get(key));
                sample.setValue(StatisticsHelper.toDataSetName(key), v.floatValue());
            }
            updateDbSample(sample);
        }
        catch (Exception e)
        {
            LOGGER.error(this.id + ", " + (sample != null ? ", " + sample.dump() : "") + ": " + e.getMessage(), e);
        }
    }

    private void updateDbSample(Sample sample)
    {
        try
        {
            sample.update();
        }
        catch (IllegalArgumentException e)
        {
            LOGGER.debug(this.id + ", " + sample.dump() + ": " + e.getMessage());
        }
        catch (IOException e)
        {
            LOGGER.error(this.id + ", " + sample.dump() + ": " + e.getMessage(), e);
        }
    }

    /**
     * A null value becomes NaN, or 0 when null-value processing is 2. Under out-of-range mode 3,
     * values are clamped, e.g. min 0 and max 100 turn 150 into 100. A NaN sample fails both
     * comparisons and passes through unchanged.
     */
    protected Float preprocess(Number sample)
    {
        final Float result;
        if (sample == null)
        {
            // Returns straight away, so a null stored as NaN is never clamped.
            if (2 != properties.getNullValuesProcessing())
            {
                return Float.NaN;
            }
            else
            {
                result = 0F;
            }

        }
        else
        {
            result = sample.floatValue();
        }

        if (3 == properties.getOutOfRangeValuesHandling())
        {
            final boolean lessThanMin = properties.getMinValue() != null && result < properties.getMinValue();
            final boolean greaterThanMax = properties.getMaxValue() != null && result > properties.getMaxValue();

            if (lessThanMin || greaterThanMax)
            {
                return lessThanMin ? properties.getMinValue() : properties.getMaxValue();
            }
        }

        return result;
    }

    /**
     * When the file exists it is moved and reopened. If reopening fails, init resets the instance
     * and the next update creates an empty db; if moving fails, db stays closed with the same
     * result. When no file exists nothing happens.
     */
    private void move(String oldDbPath, String newDbPath)
    {
        File oldFile = new File(oldDbPath);
        if (oldFile.exists())
        {
            try
            {
                FileUtils.moveFile(oldFile, new File(newDbPath));
                try
                {
                    this.db = new RrdDb(newDbPath, backendFactory());
                }
                catch (Exception e)
                {
                    LOGGER.error("Failed load a moved statistics, so creating empty new one:" + this.id + ": " + e.getMessage(), e);
                    this.init(id, properties);
                }
            }
            catch (IOException e)
            {
                LOGGER.error(String.format("Error renaming file from: '%s' to: '%s'", oldDbPath, newDbPath), e);
            }
        }
    }

    /**
     * Storage code 2 deletes the old file. It reads the path from the old, already closed db, so
     * it must be called before db is replaced.
     */
    private void removeOldDbFileIfSwitchingToMemory(int storage) throws IOException
    {
        if (storage == 2)
        {
            final File fileToRemove = new File(db.getPath());
            StatisticsHelper.repeatedlyDelete(fileToRemove);
        }
    }

    /**
     * More than one key adds the key column to raw tables and decides whether the cache stores the
     * key in each row.
     */
    protected boolean sampleIsMultiRecord()
    {
        if (sampleRecordKeys.size() > 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private TableFormat rawStatsFormat()
    {
        // Cloned because the format is then changed, and the shared static format must stay as it
        // is.
        final TableFormat resultFormat = StatisticsHelper.FORMAT_RAW.clone();
        removeDisabledConsolFunFields(resultFormat, false);
        if (!sampleIsMultiRecord())
        {
            resultFormat.removeField(DEFAULT_KEY);
        }

        return resultFormat;
    }

    private TableFormat aggregatedStatsFormat()
    {
        final TableFormat resultFormat = StatisticsHelper.FORMAT_AGGREGATED.clone();
        removeDisabledConsolFunFields(resultFormat, true);
        return resultFormat;
    }

    /**
     * Adds one row per rate with its period even when the db is closed; the value cells are then
     * left empty.
     */
    private DataTable getAggregatedStats(String recordKey, TableFormat format)
    {
        final DataTable resultTable = new DataTable(format);

        for (StatsRate statsRate : StatsRate.values())
        {
            final DataRecord rec = resultTable.addRecord();
            rec.setValue("period", statsRate.getTimeUnit());
            if(this.dbIsOpened())
            {
                fillResultRecordWithAggregatedStats(rec, recordKey, statsRate);
            }
        }

        return resultTable;
    }

    /**
     * Returns NaN when the rate has no archive for the function; fetchLastValue also returns NaN
     * when the db is closed or the key has no data source.
     */
    protected synchronized Float getLastValue(String recordKey, StatsRate statsRate, ConsolFun consolFun)
    {
        Map<ConsolFun, Integer> consolFunIntegerMap = this.ratesToArchiveIndexes.get(statsRate);
        if (consolFunIntegerMap != null)
        {
            Integer archIndex = consolFunIntegerMap.get(consolFun);
            if (archIndex != null && consolFun != null)
            {
                return fetchLastValue(consolFun, archIndex, recordKey);
            }
        }

        return Float.NaN;
    }

    /**
     * A function counts as disabled when the boolean properties field of the same name is false;
     * its column and its naming part are removed. The remaining parts are joined into a naming
     * expression, e.g. parts A and B give "A + '; ' + B".
     */
    private void removeDisabledConsolFunFields(TableFormat resultFormat, boolean setNamingExpression)
    {
        final DataRecord rProperties = properties.toDataRecord();
        // Cloned so that removing parts does not change the shared static map.
        final Map<String, String> namingExpressionParts = (Map<String, String>)StatisticsHelper.NAMING_EXPRESSION_PARTS.clone();
        for (String consolFunFieldName : StatisticsHelper.CONSOL_FUN_TO_FIELD.values())
        {
            final Boolean consolFunIsDisabled = !rProperties.getBoolean(consolFunFieldName);
            if (consolFunIsDisabled)
            {
                resultFormat.removeField(consolFunFieldName);
                namingExpressionParts.remove(consolFunFieldName);
            }
        }

        if (setNamingExpression)
        {
            final String expression = StringUtils.join(namingExpressionParts.values(), " + '; ' + ");
            resultFormat.setNamingExpression(expression);
        }
    }

    /**
     * Returns the row for this end date and key, creating it on first use. The first function to
     * reach a row sets its dates and key, and later functions only fill in their own column.
     */
    private DataRecord getOrAddRawStatsResultRecord(DataTable result, String recordKey, Date startDate,
                                                    Date endDate, HashMap<StatisticsHelper.DateAndKey, DataRecord> recordsCache)
    {
        DataRecord rec;
        StatisticsHelper.DateAndKey dateAndKey = new StatisticsHelper.DateAndKey(endDate, recordKey);
        rec = recordsCache.get(dateAndKey);
        if (rec == null)
        {
            rec = result.addRecord();
            rec.setValue("startDate", startDate);
            rec.setValue("endDate", endDate);
            if (sampleIsMultiRecord())
            {
                rec.setValue(DEFAULT_KEY, recordKey);
            }
            recordsCache.put(dateAndKey, rec);
        }
        return rec;
    }

    /**
     * The window ends at the db's last archive update time and reaches back one rate duration; for
     * example, hourly with a last update of 7200 starts at 3600. The minutely rate uses the last
     * stored value, while other rates aggregate a finer archive chosen by findBaseRate; NaN or no
     * base rate leaves the cell null.
     */
    private void fillResultRecordWithAggregatedStats(DataRecord rec, String recordKey, StatsRate rate)
    {
        String dsName = StatisticsHelper.toDataSetName(recordKey);

        try
        {
            long endTime = db.getLastArchiveUpdateTime();
            long startTime = endTime - rate.getDurationInSeconds();

            for (ConsolFun cFunc : StatisticsHelper.CONSOL_FUN_TO_FIELD.keySet())
            {
                final String cFuncField = StatisticsHelper.CONSOL_FUN_TO_FIELD.get(cFunc);
                final boolean cFuncIsEnabled = rec.getFormat().hasField(cFuncField);
                if(cFuncIsEnabled)
                {
                    try {
	                    Float aggregate = null;
	                    if (StatsRate.MINUTELY.equals(rate))
	                    {
	                        Float lastValue = getLastValue(recordKey, StatsRate.MINUTELY, cFunc);
	                        aggregate = Float.isNaN(lastValue) ? null : lastValue;
	                    }
	                    else
	                    {
	                        StatsRate baseRate = findBaseRate(rate, cFunc, rate.getDurationInSeconds());
	                        if (baseRate != null)
	                        {
	                            aggregate = aggregate(rate, baseRate, cFunc, recordKey, dsName, startTime);
	                        }
	                    }
	                    rec.setValue(cFuncField, aggregate);
                    } catch (IOException e) {
                        logError(e);
                    }
                }
            }
        }
        catch (IOException e)
        {
            logError(e);
        }
    }

    /**
     * Walks recursively to finer rates through getPreviousRate and returns the first one whose
     * archive for cFunc, counting one extra row, covers more than durationInSeconds. For example,
     * a minutely archive with a 60 s step and 60 rows gives 61 * 60 = 3660 > 3600, so it serves
     * the hourly rate. It returns null once the chain runs out.
     */
    protected StatsRate findBaseRate(StatsRate rate, ConsolFun cFunc, long durationInSeconds) throws IOException
    {
        if(rate == null)
        {
            return null;
        }
        StatsRate previousRate = rate.getPreviousRate();
        Map<ConsolFun, Integer> cFunToArchiveIndex = this.ratesToArchiveIndexes.get(previousRate);
        boolean hasArchives = cFunToArchiveIndex != null && !cFunToArchiveIndex.isEmpty();
        if(hasArchives)
        {
            // Check step count of previous rate reached
            Archive archive = this.db.getArchive(cFunToArchiveIndex.get(cFunc));
            int increasedRows = archive.getRows() + 1;
            long archiveDuration = increasedRows * archive.getArcStep();

            if(archiveDuration > durationInSeconds)
            {
                return previousRate;
            }
        }
        return findBaseRate(previousRate, cFunc, durationInSeconds);
    }

    /**
     * Fetches the base archive from the window start. The expected row count is the rate duration
     * divided by the base duration, e.g. 3600 / 60 = 60. If the share of non-NaN values is below
     * xff, the result is null: 30 of 60 gives 0.5, which passes for xff 0.5 but fails for 0.6.
     */
    private Float aggregate(StatsRate rate, StatsRate baseRate, ConsolFun cFunc, String recordKey, String dsName, long startTime) throws IOException
    {
        Integer archiveIndex = this.ratesToArchiveIndexes.get(baseRate).get(cFunc);
        FetchData fetchData = this.fetchData(cFunc, archiveIndex, recordKey, startTime);
        double[] values = fetchData.getValues(dsName);
        float archiveRows = (float)rate.getDurationInSeconds() / baseRate.getDurationInSeconds();

        if(values.length < archiveRows)
        {
            logError(new Exception("Fetched values number less than archive step"));
        }

        boolean notEnoughData = notNullValuesCount(values)/archiveRows < properties.getXff();
        return notEnoughData ? null : ((Double)fetchData.getAggregate(dsName, cFunc)).floatValue();
    }

    /**
     * Returned as a float so that the division in aggregate is done in floating point.
     */
    private float notNullValuesCount(double[] values)
    {
        float notNullValuesCount = 0;
        for(double d : values)
        {
            if (!Double.isNaN(d))
            {
                ++notNullValuesCount;
            }
        }
        return notNullValuesCount;
    }

    /**
     * Reads the rows of one archive through reflection. With no start, it reads from the archive
     * start clamped at 0, and a start after the archive end is moved to the end, so the request
     * always reaches at least the last row. A key narrows the result to that key's data source.
     */
    private FetchData fetchData(ConsolFun consolFun, int archiveIndex, String recordKeyOrNull, Long startTime) throws IOException
    {
        Archive archive = this.db.getArchive(archiveIndex);
        if (startTime == null)
        {
            startTime = Math.max(archive.getStartTime(), 0L);
        }
        Long endTime = archive.getEndTime();
        if(startTime > endTime)
        {
            startTime = endTime;
        }
        FetchRequest fetchRequest = db.createFetchRequest(consolFun, startTime, endTime);
        if (!StringUtils.isEmpty(recordKeyOrNull))
        {
            fetchRequest.setFilter(StatisticsHelper.toDataSetName(recordKeyOrNull));
        }
        FetchData fetchData;
        try
        {
            fetchData = (FetchData)FETCH_DATA_METHOD.invoke(archive, fetchRequest);
        }
        catch(InvocationTargetException ex)
        {
            // Errors thrown inside fetchData are unwrapped into IOException, so callers see the
            // rrd4j message rather than the reflection wrapper.
            throw new IOException(ex.getTargetException().getMessage(), ex.getTargetException());
        }
        catch (IllegalArgumentException ex)
        {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        catch (IllegalAccessException ex)
        {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        return fetchData;
    }

    /**
     * Fetches from the archive's end time to its end time, which should give exactly one row. Any
     * other count is logged as a warning, and the result, like a missing data source or closed db,
     * is NaN.
     */
    private Float fetchLastValue(ConsolFun consolFun, Integer arcIndex, String recordKey)
    {
        Float result = Float.NaN;
        if(dbIsOpened())
        {
            try
            {
            	String dsName = StatisticsHelper.toDataSetName(recordKey);
            	Datasource ds = db.getDatasource(dsName);
            	if (ds != null) {
                    long startTime = db.getArchive(arcIndex).getEndTime();
                    FetchData fetchData = fetchData(consolFun, arcIndex, recordKey, startTime);
                    double[] values = fetchData.getValues(dsName);
                    
                    if (values != null && values.length == 1) {
	                    result = new Float(values[0]);
                    } else {
                    	LOGGER.warn((MessageFormat.format("Error getting last value for statistics with id: ''{0}'' function: ''{1}'' index: ''{2}'' recordKey: ''{3}''. Got values: {4}", id, consolFun, arcIndex, recordKey, Arrays.toString(values))));
                    }
            	}
            }
            catch (Exception e)
            {
                logError(e);
            }
        }

        return result;
    }

    /**
     * Each value row is matched to getDsNames by index; with a key filter there is a single data
     * source, so index 0 is that key's. A row covers timestamp - arcStep to timestamp, e.g. 3600
     * with a 3600 s step covers 0 to 3600. NaN values are skipped, so rows appear only for times
     * that have data.
     */
    private void fillDataTableWithRawStats(DataTable result, String recordKey, boolean includeAllKeys,
                                         ConsolFun cFun, FetchData fetchData, HashMap<StatisticsHelper.DateAndKey, DataRecord> recordsCache)
    {
        long[] timestamps = fetchData.getTimestamps();
        double[][] valuesArray;
        if (includeAllKeys)
        {
            valuesArray = fetchData.getValues();
        }
        else
        {
            valuesArray = new double[1][];
            valuesArray[0] = fetchData.getValues(StatisticsHelper.toDataSetName(recordKey));
        }
        for (int iKey = 0, valuesArrayLength = valuesArray.length; iKey < valuesArrayLength; iKey++)
        {
            final double[] values = valuesArray[iKey];
            final String valueKey = recKey(fetchData.getDsNames()[iKey]);
            final long arcStep = fetchData.getArcStep();
            for (int i = 0; i < fetchData.getRowCount(); i++)
            {
                final long timestamp = timestamps[i];
                final double value = values[i];
                final Date endDate = org.rrd4j.core.Util.getDate(timestamp);
                final Date startDate = org.rrd4j.core.Util.getDate(timestamp - arcStep);
                float floatValue = ((Double)value).floatValue();
                if (!Float.isNaN(floatValue))
                {
                    DataRecord rec = getOrAddRawStatsResultRecord(result, valueKey, startDate, endDate, recordsCache);
                    rec.setValue(StatisticsHelper.CONSOL_FUN_TO_FIELD.get(cFun), floatValue);
                }
            }
        }
    }

    /**
     * Maps a data source name back to its record key: directly when a key is its own data source
     * name, otherwise by scanning the keys. If nothing matches, it logs an error and returns the
     * data source name.
     */
    private String recKey(String dsName)
    {
        if (sampleRecordKeys.contains(dsName))
        {
            return dsName;
        }
        else
        {
            for (String recordKey : sampleRecordKeys)
            {
                if (Util.equals(dsName, StatisticsHelper.toDataSetName(recordKey)))
                {
                    return recordKey;
                }
            }
        }
        LOGGER.error("Can't restore record key by data source name: " + dsName, new Throwable(this.id));
        return dsName;
    }

    protected void fillDataRecord(DataRecord rec)
    {
        try
        {
            // Checked only when assertions are enabled; otherwise an empty id is written as is.
            assert !StringUtils.isEmpty(this.id) : "Id can not be empty";
            rec.setValue(F_PROPERTIES, this.properties.toDataTable());
            rec.setValue(F_HEARTBEAT, this.heartBeat);
            rec.setValue(F_ID, this.id);
            rec.setValue(F_RATES_TO_ARCHIVE_INDEXES, StatisticsHelper.rateIndexesToDataTable(this.ratesToArchiveIndexes));
            final DataTable dt = new DataTable(new TableFormat(StatisticsHelper.FF_KEY));
            for (String recordKey : this.sampleRecordKeys)
            {
                dt.addRecord(recordKey);
            }
            rec.setValue(F_RECORD_KEYS, dt);
        }
        catch (IllegalArgumentException e)
        {
            logError(e);
        }
    }

    /**
     * Returns the internal set itself, so changes made through it change the keys this instance
     * uses.
     */
    public Set<String> getKeys()
    {
        return this.sampleRecordKeys;
    }


    /**
     * Closes the db when the garbage collector finalizes the object.
     */
    @Override
    protected void finalize() throws Throwable
    {
        close();
        super.finalize();
    }
}
