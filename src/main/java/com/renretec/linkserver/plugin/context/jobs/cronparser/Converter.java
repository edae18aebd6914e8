package com.renretec.linkserver.plugin.context.jobs.cronparser;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Converter from Cron expression to DataRecord.
 */
public abstract class Converter {

	/**
	 * Get TableFormat for Cron expression.
	 */
	public static TableFormat getFormat() {
		// Each call builds a new format instance.
		return Constants.getCronExpressionFormat();
	}

	/**
	 * Parse Cron string into DataTable of fixed format.
	 * 
	 * @param cronString
	 *            Cron string
	 * 
	 * @return parsing result
	 * 
	 * @throws IllegalArgumentException
	 *             in case of incorrect expression syntax
	 */
	public static DataTable fromCronString(String cronString) {
		// Syntax errors from Parser surface here as IllegalArgumentException.
		return  Cron2DataTable.parse(cronString);
	}

	/**
	 * Prints Cron string from DataRecord.
	 * 
	 * @param t
	 *            parameters DataRecord
	 * 
	 * @return generated expression
	 * 
	 * @throws IllegalArgumentException
	 *             in case of incorrect format
	 */
	public static String toCronString(DataRecord t) {
		// Only the day, month, year and time fields of the record are used.
		return DataTable2Cron.parse(t);
	}

}
