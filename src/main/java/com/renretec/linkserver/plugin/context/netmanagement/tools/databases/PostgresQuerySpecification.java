/*
 * Database query tool for PostgreSQL whose query text depends on the server version. Variants are
 * registered with add, each naming a query resource and an optional inclusive version range.
 * isSupported first applies the parent's driver and URL-prefix check, then reads databaseVersion
 * from the context's database variable and encodes it as a number. It then loads the text of the
 * first variant whose range contains that number into the inherited text field. So this check must
 * run before a builder reads getText, and the field holds whichever variant the most recent
 * successful check chose.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.databases;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.context.ServerCallerData;

import java.util.LinkedList;
import java.util.List;

public class PostgresQuerySpecification extends QuerySpecification
{

    /**
     * One query variant: a resource name plus bounds already encoded by versionStringToInt, where
     * a null bound leaves that side open.
     */
    public class Parameters
    {

        private final String fileName;
        private final Integer startVersion;
        private final Integer stopVersion;

        Parameters(String fileName, String startVersion, String stopVersion)
        {
            this.fileName = fileName;
            this.startVersion = versionStringToInt(startVersion);
            this.stopVersion = versionStringToInt(stopVersion);
        }

        public String getFileName()
        {
            return fileName;
        }

        public Integer getStartVersion()
        {
            return startVersion;
        }

        public Integer getStopVersion()
        {
            return stopVersion;
        }

    }

    private final List<Parameters> parameters;

    public PostgresQuerySpecification(String nameString, String descriptionString, String dbUrlPrefix)
    {
        // Passing a null file name keeps the parent from loading any text at construction.
        super(nameString, descriptionString, null, dbUrlPrefix);
        parameters = new LinkedList<>();
    }

    /**
     * Returns this so variants can be chained. The call order is the order in which variants are
     * tried.
     */
    public PostgresQuerySpecification add(String filename, String startVersion, String stopVersion)
    {
        parameters.add(new Parameters(filename, startVersion, stopVersion));
        return this;
    }

    @Override
    public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
    {
        if (!super.isSupported(aContext, aCallerController))
        {
            return false;
        }

        try
        {
            // The version comes from the first record of the database variable. A ContextException
            // while reading it is caught below and makes the entry unsupported.
            final DataTable databaseTable = aContext.getVariable("database", aCallerController);
            final Integer currentVersion = versionStringToInt(databaseTable.rec().getString("databaseVersion"));
            if (currentVersion == null)
            {
                return false;
            }

            // The first query variant whose version range covers the server version is used
            for (final Parameters param : parameters)
            {
                if (isSupported(currentVersion, param))
                {
                    text = loadQueryText(param.getFileName());
                    return true;
                }
            }
        } catch (final ContextException ex)
        {
            Log.QUERIES.debug(ex.getMessage());
            return false;
        }

        return false;
    }

    /**
     * Both bounds are inclusive: with start 902 and no stop, 902 and 1004 pass while 901 fails.
     */
    private boolean isSupported(int currentVersion, Parameters param)
    {
        if (param.getStartVersion() != null && currentVersion < param.getStartVersion())
        {
            return false;
        }
        if (param.getStopVersion() != null && currentVersion > param.getStopVersion())
        {
            return false;
        }
        return true;
    }

    // Encodes "major.minor[...]" as major * 100 + minor
    public static Integer versionStringToInt(String version)
    {
        if (version != null)
        {
            final String[] list = version.split("\\.");
            if (list.length < 2)
            {
                return null;
            }
            // Only the first two dotted parts count, and non-digits trailing the minor part are
            // cut: "9.2.4" gives 902, "9.6beta1" gives 906, and "10" with no dot gives null.
            return (100 * Integer.valueOf(list[0])) + Integer.valueOf(list[1].replaceFirst("\\D.*$", ""));
        }
        return null;
    }
}
