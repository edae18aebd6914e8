/*
 * Describes one database monitoring query as a network management tool. It holds the query text,
 * read from a ".txt" resource beside Queries, and the JDBC URL prefix that decides which devices
 * it applies to. isSupported accepts a context only when it resolves to a database driver and its
 * connectionProperties url starts with that prefix. The builder from createBuilder appends a
 * record with the tool's name, description and query text to the device's queries table and writes
 * the table back. It does nothing when a query of that name is already present.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.databases;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.netmanagement.NetResourceHelper;
import com.renretec.linkserver.plugin.context.netmanagement.queries.Queries;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractNetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.MonitoringEntityCreationError;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolSpecificationRegistry;
import com.renretec.linkserver.plugin.device.database.DatabaseDeviceDriver;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class QuerySpecification extends AbstractNetworkManagementToolSpecification
{

    /**
     * Resolves a query name to name + ".txt" among the resources of the Queries class. Subclasses
     * call it too, when they pick a file later.
     */
    protected static String loadQueryText(String name)
    {
        return NetResourceHelper.getResourceFileText(name + ".txt", Queries.class);
    }

    /**
     * Stays null when the constructor gets no file name, until a subclass fills it in.
     */
    protected String text = null;

    /**
     * Compared with startsWith against the device's connection URL.
     */
    protected String prefix;

    public QuerySpecification(String nameString, String descriptionString, String fileName, String dbUrlPrefix)
    {
        super(nameString, descriptionString, ToolSpecificationRegistry.QUERY);

        if (fileName != null)
        {
            text = loadQueryText(fileName);
        }

        prefix = dbUrlPrefix;
    }

    @Override
    public DataTable getDefaultParametersDataTable(DeviceContext aDeviceContext,
            CallerController aCallerController)
    {
        return null;
    }

    @Override
    public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext,
            CallerController aCallerController)
    {
        return new AbstractToolBuilder(specificationDataRecord)
        {

            @Override
            public Context create(DeviceContext aDeviceContext, CallerController aCallerController)
                    throws MonitoringEntityCreationError
            {
                try
                {
                    // The new record reaches the device's variable only through the setVariable
                    // call below.
                    DataTable queriesTable = aDeviceContext.getVariable("queries",
                            aCallerController);

                    // A query with this name already exists
                    Integer index = queriesTable.findIndex("name", name);
                    // Returning null instead of the device signals that nothing was created, and
                    // the existing query is left untouched.
                    if (null != index)
                        return null;

                    DataRecord newQuery = queriesTable.addRecord();
                    newQuery.setValue("name", name);
                    newQuery.setValue("description", description);
                    // Reads the specification's current text, which for version-dependent
                    // subclasses was set by the most recent isSupported call.
                    newQuery.setValue("readQuery", QuerySpecification.this.getText());

                    aDeviceContext.setVariable("queries", aCallerController, queriesTable);

                    return aDeviceContext;
                } catch (ContextException ex)
                {
                    // Any failure reading or writing the queries variable surfaces as a creation
                    // error naming the query and the device.
                    throw new MonitoringEntityCreationError(
                            "Error creating query named " + name + " for " + aDeviceContext, ex);
                }

            }
        };
    }

    @Override
    public boolean isSupported(Context aContext,
            CallerController<ServerCallerData> aCallerController)
    {
        // Contexts that DatabaseDeviceDriver.cast does not resolve to a driver are rejected before
        // any variable is read.
        DatabaseDeviceDriver driver = DatabaseDeviceDriver.cast(aContext);
        if (driver == null)
        {
            return false;
        }
        DataTable properties;
        try
        {
            properties = aContext.getVariable("connectionProperties", aCallerController);
        } catch (ContextException ex)
        {
            // An unreadable connectionProperties variable is logged as a warning, and the tool
            // counts as unsupported.
            Logger.getLogger("ag.netmanagement").warn("Unable to obtain connectionProperties in " + aContext.getPath());
            return false;
        }

        String url = properties.rec().getString("url");
        return url.startsWith(prefix);
    }

    @Override
    public String getDescription(DeviceContext aDeviceContext)
    {
        // The inherited description serves as a MessageFormat pattern, with the device's own
        // description filling placeholder {0}.
        return MessageFormat.format(super.getDescription(aDeviceContext), aDeviceContext.getDescription());
    }

    public String getText()
    {
        return text;
    }
}
