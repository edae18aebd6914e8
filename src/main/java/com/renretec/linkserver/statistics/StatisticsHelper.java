package com.renretec.linkserver.statistics;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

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

/**
 * Helper class for implementation {@link Statistics} functionality.
 */
public class StatisticsHelper
{

	// DataTable with statistics field names
	public static final String F_PERIOD = "period";
	public static final String F_KEY = "key";
	public static final String F_STATISTICS = "statistics";
	public static final String F_END_DATE = "endDate";
	public static final String F_START_DATE = "startDate";
	public static final String F_STATS_RATE = "statsRate";
	public static final String F_CONSOL_FUN = "consolFunToIndex";
	public static final String F_INDEX = "index";


	/*
	 * Statistics files contain only one value for any metric. In case of statistics with no exact key specified we
	 * aggregate them all in one big mean and there's no way to distinguish them afterwards. For that reason we have to
	 * include these extra values in dataset names instead.
	 */
	private static final String NULL_KEY = "_null_";
	private static final String EMPTY_KEY = "_empty_";
	/**
	 * Statistics key field definition.
	 */
	public static final FieldFormat<String> FF_KEY = FieldFormat.create(F_KEY, 'S', Cres.get().getString("key"), null, true);

	/**
	 * Default aggregated statistics format field definitions.
	 */
	public static final TableFormat FORMAT_AGGREGATED = new TableFormat();
	
	protected static final TableFormat FORMAT_AGGREGATED_BY_KEYS = new TableFormat();
	
	/**
	 * Default raw statistics format field definitions.
	 */
	public static final TableFormat FORMAT_RAW = new TableFormat();
	
	public static final TableFormat FORMAT_RAW_BY_RATE = new TableFormat();
	
	public static final TableFormat RATE_INDEXES_FORMAT = new TableFormat();
	
	public static final Map<Integer, RrdBackendFactory> BACKEND_FACTORY_MAP = new HashMap<>();
	
	public static final HashMap<ConsolFun, String> CONSOL_FUN_TO_FIELD = new LinkedHashMap<>();

	public static final HashMap<String, String> NAMING_EXPRESSION_PARTS = new LinkedHashMap<>();
	
	final static HashMap<Integer, ConsolFun> AGGREGATION_TO_CONSOLIDATION = new HashMap<>();
	
	final static HashMap<Integer, DsType> SERIES_TYPE_TO_DS_TYPE = new HashMap<>();
	
	static
	{
		// The stored period value is StatsRate.timeUnit, which is shown with the rate's "last ..."
		// description.
		FORMAT_AGGREGATED.addField(FieldFormat.create(F_PERIOD, 'I', Cres.get().getString(F_PERIOD)).setSelectionValues(periodSelectionValues()));
		FORMAT_AGGREGATED.addField('E',"average", Lsres.get().getString("spcAverage"), null, true);
		FORMAT_AGGREGATED.addField('E',"maximum", Lsres.get().getString("spcMaximum"), null, true);
		FORMAT_AGGREGATED.addField('E',"minimum", Lsres.get().getString("spcMinimum"), null, true);
		FORMAT_AGGREGATED.addField('E',"total", Lsres.get().getString("spcTotal"), null, true);
		FORMAT_AGGREGATED.addField('E',"first", Lsres.get().getString("spcFirst"), null, true);
		FORMAT_AGGREGATED.addField('E',"last", Lsres.get().getString("spcLast"), null, true);
		
		FORMAT_AGGREGATED_BY_KEYS.addField(FF_KEY);
		FORMAT_AGGREGATED_BY_KEYS.addField('T',  F_STATISTICS, Lsres.get().getString("spcStatistics"));
		
		FORMAT_RAW.addField('D', F_START_DATE, Lsres.get().getString("spcStartDate"), null, true);
		FORMAT_RAW.addField('D', F_END_DATE, Lsres.get().getString("spcEndDate"), null, true);
		FORMAT_RAW.addField(FF_KEY);
		FORMAT_RAW.addField('E',"average", Lsres.get().getString("spcAverage"), null, true);
		FORMAT_RAW.addField('E',"maximum", Lsres.get().getString("spcMaximum"), null, true);
		FORMAT_RAW.addField('E',"minimum", Lsres.get().getString("spcMinimum"), null, true);
		FORMAT_RAW.addField('E',"total", Lsres.get().getString("spcTotal"), null, true);
		FORMAT_RAW.addField('E',"first", Lsres.get().getString("spcFirst"), null, true);
		FORMAT_RAW.addField('E',"last", Lsres.get().getString("spcLast"), null, true);

		FORMAT_RAW_BY_RATE.addField(FieldFormat.create(F_PERIOD, 'S', Cres.get().getString(F_PERIOD)));
		FORMAT_RAW_BY_RATE.addField('T',  F_STATISTICS, Lsres.get().getString("spcStatistics"));
		
		RATE_INDEXES_FORMAT.addField('S', F_STATS_RATE, F_STATS_RATE);
		RATE_INDEXES_FORMAT.addField('S', F_CONSOL_FUN, "consolFun");
		RATE_INDEXES_FORMAT.addField('I', F_INDEX, F_INDEX);
		
		// Integer backend codes 0..2 select an RRD4J backend by its registered name.
		BACKEND_FACTORY_MAP.put(0, RrdBackendFactory.getFactory("FILE"));
		BACKEND_FACTORY_MAP.put(1, RrdBackendFactory.getFactory("NIO"));
		BACKEND_FACTORY_MAP.put(2, RrdBackendFactory.getFactory("MEMORY"));
		
		// Insertion order matters: addArchives walks this map in this order, which fixes the order
		// and therefore the indexes of archives added to an RrdDef.
		CONSOL_FUN_TO_FIELD.put(ConsolFun.AVERAGE, "average");
		CONSOL_FUN_TO_FIELD.put(ConsolFun.MIN, "minimum");
		CONSOL_FUN_TO_FIELD.put(ConsolFun.MAX, "maximum");
		CONSOL_FUN_TO_FIELD.put(ConsolFun.TOTAL, "total");
		CONSOL_FUN_TO_FIELD.put(ConsolFun.FIRST, "first");
		CONSOL_FUN_TO_FIELD.put(ConsolFun.LAST, "last");

		// In MessageFormat, '' yields one quote and '{' yields a literal brace; only {0} (label)
		// and {1} (field name) are substituted. For "average" this gives 'Average label: ' +
		// ({#records} == 0 || {average[0]} == null ? 'none text' : format({average[0]}, '0.0')).
		// The "none" resource string is pasted into the pattern, so any quote or brace in it is
		// parsed as format syntax.
		String pattern = "''{0}: '' + ('{#records} == 0' || '{'{1}[0]'}' == null ? ''" + Cres.get().getString("none") + "'' : format('{'{1}[0]'}'" +", ''0.0''" + "))";
		NAMING_EXPRESSION_PARTS.put("average", MessageFormat.format(pattern, Lsres.get().getString("spcAverage"), "average"));
		NAMING_EXPRESSION_PARTS.put("maximum", MessageFormat.format(pattern, Lsres.get().getString("spcMaximum"), "maximum"));
		NAMING_EXPRESSION_PARTS.put("minimum", MessageFormat.format(pattern, Lsres.get().getString("spcMinimum"), "minimum"));
		NAMING_EXPRESSION_PARTS.put("total", MessageFormat.format(pattern, Lsres.get().getString("spcTotal"), "total"));
		NAMING_EXPRESSION_PARTS.put("first", MessageFormat.format(pattern, Lsres.get().getString("spcFirst"), "first"));
		NAMING_EXPRESSION_PARTS.put("last", MessageFormat.format(pattern, Lsres.get().getString("spcLast"), "last"));

		// Integer aggregation codes: 1 is MIN and 2 is MAX. Codes outside 0..5 return null from
		// get.
		AGGREGATION_TO_CONSOLIDATION.put(0, ConsolFun.AVERAGE);
		AGGREGATION_TO_CONSOLIDATION.put(2, ConsolFun.MAX);
		AGGREGATION_TO_CONSOLIDATION.put(1, ConsolFun.MIN);
		AGGREGATION_TO_CONSOLIDATION.put(3, ConsolFun.TOTAL);
		AGGREGATION_TO_CONSOLIDATION.put(4, ConsolFun.FIRST);
		AGGREGATION_TO_CONSOLIDATION.put(5, ConsolFun.LAST);

		// Integer series type codes 0..3. Any other code returns null from get.
		SERIES_TYPE_TO_DS_TYPE.put(0, DsType.GAUGE);
		SERIES_TYPE_TO_DS_TYPE.put(1, DsType.COUNTER);
		SERIES_TYPE_TO_DS_TYPE.put(2, DsType.DERIVE);
		SERIES_TYPE_TO_DS_TYPE.put(3, DsType.ABSOLUTE);
	}
	
	
	/**
	 * Populates a data table representing aggregation period indexes in RRD on raw data table entry.
	 * 
	 * @param map - the aggregation period indexes in RRD database data.
	 * @return {@link DataTable} representing aggregation period indexes in RRD on raw data table entry.
	 */
	public static DataTable rateIndexesToDataTable(Map<StatsRate, Map<ConsolFun, Integer>> map)
	{
		DataTable result = new SimpleDataTable(RATE_INDEXES_FORMAT);
	
		// Produces one record per (rate, consolidation function) pair. dataTableToRateIndexes
		// reads these records back using the enum names.
		for(StatsRate statsRate : map.keySet())
		{
			Map<ConsolFun, Integer> consolFunIndexMap = map.get(statsRate);
			
			for(ConsolFun consolFun : consolFunIndexMap.keySet())
			{
				DataRecord resultRec = result.addRecord();
				resultRec.setValue(F_STATS_RATE, statsRate.name());
				resultRec.setValue(F_CONSOL_FUN, consolFun.name());
				resultRec.setValue(F_INDEX, consolFunIndexMap.get(consolFun));
			}
		}
		
		return result;
	}
	
	
	/**
	 * Extracts a map representing aggregation period indexes in RRD on raw data from data table entry.
	 * 
	 * @param table - the incoming {@link DataTable}.
	 */
	public static HashMap<StatsRate, Map<ConsolFun, Integer>> dataTableToRateIndexes(DataTable table)
	{
		HashMap<StatsRate, Map<ConsolFun, Integer>> result = new HashMap<>();
		
		// Every StatsRate gets a map, possibly empty, so callers can use get(rate) without a null
		// check.
		for(StatsRate statsRate : StatsRate.values())
		{
			result.put(statsRate, new HashMap<ConsolFun, Integer>());
		}
		
		for(DataRecord rec : table)
		{
			try
			{
				// valueOf throws IllegalArgumentException for an unknown name. Such a record is
				// logged and skipped, and the rest of the table is still read.
				StatsRate statsRate = StatsRate.valueOf(rec.getString(F_STATS_RATE));
				ConsolFun consolFun = ConsolFun.valueOf(rec.getString(F_CONSOL_FUN));
				Map<ConsolFun, Integer> consolFunIndexMap = result.get(statsRate);
				
				consolFunIndexMap.put(consolFun, rec.getInt(F_INDEX));
			} catch (IllegalArgumentException e)
			{
				Log.STATISTICS.error(e.getMessage(), e);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns statistics key in a representation suitable for use in RRD structure as dataset name. The important
	 * restriction is that it must fit RRD's size restriction. This is done by substituting the key by "recKey.substring(0,
	 * 9) + recKey.hashCode()" algorithm. This shouldn't cause too much problems unless some really bad key is created. As
	 * there's no sensible way to handle this error we will have to ignore this as well.
	 * 
	 * @param recKey the key.
	 * @param id user-friendly id of statistics instance. Only needed in case of one specific error for something meaningful
	 *        to be logged.
	 * @return statistics key suitable for use in RRD structure as dataset name.
	 */
	
	public static String toDataSetName(String recKey, String id)
	{
		recKey = StringUtils.trim(recKey);
		
		// Keys equal to the reserved placeholders are only logged and then used unchanged. Such a
		// key shares a dataset with the null or empty key it mirrors, and the two can't be told
		// apart afterwards.
		if (NULL_KEY.equals(recKey) || EMPTY_KEY.equals(recKey))
		{
			Log.STATISTICS.warn("Record key with reserved '" + recKey + "' key is met");
			Log.STATISTICS.debug(id, new Throwable());
		}
		
		else
		{
			// StringUtils.trim keeps null as null and turns a whitespace-only key into "". So "
			// " ends up as EMPTY_KEY.
			if (recKey == null)
			{
				recKey = NULL_KEY;
			}
			
			else if ("".equals(recKey))
			{
				recKey = EMPTY_KEY;
			}
		}

		// Keys shorter than 20 characters are used as is. Longer ones become the first 9
		// characters plus the decimal hashCode, which can be negative and is at most 11
		// characters, so the result stays within 20. For example, "temperatureSensorOne" (20
		// characters) becomes "temperatu" followed by its hash. Two long keys with the same prefix
		// and the same hash share one dataset.
		String dataset = recKey.length() < 20 ? recKey : recKey.substring(0, 9) + recKey.hashCode();
		return dataset;
	}

	public static void addArchives(RrdDef rrdDef, int steps, int rows, double xff, DataRecord recProperties, HashMap<ConsolFun, Integer> consolFunToArchive)
	{
		// The order comes from CONSOL_FUN_TO_FIELD, so archive indexes follow AVERAGE, MIN, MAX,
		// TOTAL, FIRST, LAST among the enabled functions.
		for(ConsolFun consolFun : CONSOL_FUN_TO_FIELD.keySet())
		{
			String fieldName = CONSOL_FUN_TO_FIELD.get(consolFun);
			// Each of the six field names must hold a non-null Boolean. Unboxing happens before
			// the try, so a null value is not caught there.
			Boolean isStatsParameterEnabled = recProperties.getBoolean(fieldName);
			
			if(isStatsParameterEnabled)	
			{
				try
				{
					addArchiveIfAbsent(rrdDef, steps, rows, xff, consolFunToArchive, consolFun);
				} catch (Exception e)
				{
					Log.STATISTICS.error(rrdDef.getPath() + "\n" + e.getMessage(), e);
				}				
			}
		}
	}

	public static void addArchiveIfAbsent(RrdDef rrdDef, int steps, int rows, double xff, HashMap<ConsolFun, Integer> funToArchive, ConsolFun consolFun)
	{
		ArcDef arcDef = new ArcDef(consolFun, xff, steps, rows);

		// An archive with the same function, xff, steps and rows is not added twice. In that case
		// funToArchive is left untouched.
		for(ArcDef presentArcDef : rrdDef.getArcDefs())
		{
			if(arcDef.equals(presentArcDef))
			{
				return;
			}
		}

		rrdDef.addArchive(arcDef);
		// The new archive is the last one, so its index is count minus one. For example, with two
		// archives already present the new index is 2.
		funToArchive.put(consolFun, rrdDef.getArcCount() - 1);
	}

	/**
	 * Calculates the value for heartbeat parameter.
	 * 
	 * @param variableSynchronizationPeriodInMilliseconds - value for heartbeat parameter will be computed using it.
	 * @return value for heartbeat parameter.
	 */
	public static long heartbeatFromMilliseconds(long variableSynchronizationPeriodInMilliseconds)
	{
		// Twice the period in seconds, at least one second
		return Math.max(2 * variableSynchronizationPeriodInMilliseconds / 1000, 1);
	}
	

	private static HashMap<Object, String> periodSelectionValues()
	{
		HashMap<Object, String> result = new HashMap<>();

		for (StatsRate statsPeriod : StatsRate.values())
		{
			result.put(statsPeriod.getTimeUnit(), statsPeriod.getDescriptionLast());
		}

		return result;
	}

	/**
	 * Deletes a statistics data file. If the immediate delete fails, a {@link RemoveStatisticsFileTask} is submitted to
	 * the server executor service, or run directly when no executor service is available.
	 *
	 * @throws IOException
	 */
	public static void repeatedlyDelete(File dbFile, Statistics statistics) throws IOException
	{
		try
		{
			// On success the method returns at once; any failure falls through to the retry task.
			FileUtils.forceDelete(dbFile);
			Log.STATISTICS.debug("File '" + dbFile + "' deleted");
			return;
		} catch (Exception ex)
		{
			Log.STATISTICS.warn(ex.getMessage(), ex);
		}

		RemoveStatisticsFileTask deleteFileTask = new RemoveStatisticsFileTask(dbFile, statistics);

		if (Server.getContextManager() != null && Server.getContextManager().getExecutorService() != null)
		{
			Server.getContextManager().getExecutorService().submit(deleteFileTask);	
		}
		
		else
		{
			// Without an executor the task runs synchronously on the calling thread.
			deleteFileTask.run();
		}
	}

	/**
	 * This class is needed to use object as key in map.
	 */
	protected static class DateAndKey
	{

		private final Date date;
		private final String key;

		public DateAndKey(Date date, String key)
		{
			this.date = date;
			this.key = key;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (o == null || getClass() != o.getClass())
			{
				return false;
			}

			DateAndKey that = (DateAndKey)o;

			// Equality and hash are both null-tolerant and use the same two fields, so instances
			// are consistent as map keys.
			if (date != null ? !date.equals(that.date) : that.date != null)
			{
				return false;
			}
			if (key != null ? !key.equals(that.key) : that.key != null)
			{
				return false;
			}

			return true;
		}

		@Override
		public int hashCode()
		{
			int result = date != null ? date.hashCode() : 0;
			result = 31 * result + (key != null ? key.hashCode() : 0);
			return result;
		}
	}
}
