package com.renretec.linkserver.scheduler.cronparser;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 *
 * Convert between CRON format and the DataTable. DataTable format can be obtained by the {@link #getFormat()} call.
 *
 */

public abstract class Converter

    {

    /**
     * Get DataTable format. See {@link Constants#getCronExpressionFormat()}.
     *
     * @return expression format
     */

    public static TableFormat getFormat()

        {

        // This is the format of the tables produced by fromCronString.
        return Constants.getCronExpressionFormat();

        }

    /**
     * Get DataTable representation of cron expression
     * @param cronString expression
     * @return DataTable representation of <code>cronString</code>. All the values of the expression are set in DataTable format
     */

    public static DataTable fromCronString(String cronString)

        {

        // Any error from Parser.parse passes straight through to the caller.
        return Cron2DataTable.parse(cronString);

        }

    /**
     * Convert data record to cron expression
     * @param t data record
     * @return cron representation of <code>t</code>
     */

    public static String toCronString(DataRecord t)

        {

        // Takes a single record, not a whole table.
        return DataTable2Cron.parse(t);

        }

    }
