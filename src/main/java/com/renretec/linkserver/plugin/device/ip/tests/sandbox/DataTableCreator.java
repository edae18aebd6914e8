/*
 * Resolves a device context from a path passed as the script parameter and returns a one-record
 * table describing it: connection, driver and sync status, address, system name, description,
 * location, contact, uptime, icon and context status. execute checks the parameters, resolves the
 * context for the caller and hands it to createTable. createTable builds a fresh format through
 * createFormat, adds one record and fills it from the context's variables. Display names for some
 * fields come from the shared RESOURCES map via getResource. The format's binding derives the
 * device field's options from the icon, context and status values that createTable writes.
 */
package com.renretec.linkserver.plugin.device.ip.tests.sandbox;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.script.Script;
import com.renretec.linkserver.script.ScriptExecutionEnvironment;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Builds a single-record table describing a device context for the 'Network Device' dashboard.
public class DataTableCreator implements Script
{
    /**
     * Names of device module variables we want to request from the device
     */
    public static final String INFO_VARIABLE = "info";
    /**
     * Variable names looked up in the device context; the first four land in record fields of the
     * same name, while sysUpTime is written to the upTime field.
     */
    public static final String SYS_CONTACT = "sysContact";
    public static final String SYS_DESCR = "sysDescr";
    public static final String SYS_NAME = "sysName";
    public static final String SYS_LOCATION = "sysLocation";
    public static final String SYS_UP_TIME = "sysUpTime";


    /**
     * These three fields are inputs of the device#options binding added at the end of
     * createFormat.
     */
    public static final String ICON_FIELD = "icon";
    public static final String CONTEXT_FIELD = "context";
    public static final String STATUS_FIELD = "status";

    public static final String DEVICE_FIELD = "device";
    public static final String UP_TIME_FIELD = "upTime";


    /**
     * Static map of strings that are used by this class
     */
    public static final Map<String, String> RESOURCES = new LinkedHashMap<>();

    static {
        // Keys are a variable name plus "Descr"; createFormat builds the first two keys from
        // SYS_NAME and SYS_CONTACT but spells out the third, because SYS_UP_TIME + "Descr" gives
        // "sysUpTimeDescr", whose casing does not match.
        RESOURCES.put("sysNameDescr", "System Name");
        RESOURCES.put("sysContactDescr", "Contact");
        RESOURCES.put("sysUptimeDescr", "Uptime");
    }


    /**
     * Expects at least one parameter record whose value, converted with toString, is the target
     * context path. The path is resolved from the script context with the caller's permissions. A
     * ContextException from building the table is rewrapped, since ScriptException is the only
     * checked type declared here.
     */
    @Override
    public DataTable execute(ScriptExecutionEnvironment environment, DataTable parameters)
            throws ScriptException
    {
        if (parameters == null || parameters.getRecordCount() == 0) {
            throw new ScriptException(
                    "This script is not intended to be run directly. It is used by 'Network Device' dashboard.");
        }
        CallerController cc = environment.getCallerController();
        String ctxPath = parameters.get().toString();
        Context target = environment.getScriptContext().get(ctxPath, cc);
        try {
            DataTable dt = createTable(cc, target);
            return dt;
        } catch (ContextException e) {
            throw new ScriptException(e);
        }
    }



    /**
     * Builds a new format on every call, so the driver selection list reflects the device plugins
     * registered at that moment.
     */
    public static TableFormat createFormat()
    {
        TableFormat tableFormat = new TableFormat(1, 1);

        tableFormat.addField(FieldFormat.create("<"+ICON_FIELD+"><S><F=H>"));
        tableFormat.addField(FieldFormat.create("<"+CONTEXT_FIELD+"><S><F=H>"));
        tableFormat.addField(FieldFormat.create("<"+STATUS_FIELD+"><S><F=H>"));
        // The device field uses the reference editor; its options are not fixed here but computed
        // by the binding added at the end of this method.
        tableFormat.addField(FieldFormat.create("<"+DEVICE_FIELD+"><S><D="+Cres.get().getString("device")+"><E="+ "reference" +">"));
        tableFormat.addField(FieldFormat.create("<address><S><D="+Cres.get().getString("address")+">"));

        // connectionStatus and syncStatus are integer fields whose allowed values and labels come
        // from DefaultDeviceContext's status comment maps, one selection value per map entry.
        FieldFormat ff = FieldFormat.create(
                "<connectionStatus><I><D=" + Lsres.get().getString("devConnectionStatus") + ">");
        for (Map.Entry<Integer, String> e : DefaultDeviceContext.CONNECTION_STATUS_COMMENTS.entrySet())
            ff.addSelectionValue(e.getKey(), e.getValue());
        tableFormat.addField(ff);

        FieldFormat driverF = FieldFormat.create(
                "<driver><S><F=N>" + "<D=" + Lsres.get().getString("devDeviceDriver") + ">");
        for (DeviceDriver dp : Server.getPluginDirector().getDevicePlugins())
            driverF.addSelectionValue(dp.getId(), dp.getDescription());
        tableFormat.addField(driverF);

        // getResource("sysNameDescr") yields "System Name", and the contact field likewise gets
        // "Contact".
        tableFormat.addField("<"+ SYS_NAME +"><S><F=N>" + "<D=" + getResource(SYS_NAME + "Descr") + ">");
        tableFormat.addField(
                "<"+SYS_DESCR+"><S><F=N><D=" + Cres.get().getString("description") + ">");
        tableFormat.addField(
                "<"+SYS_LOCATION+"><S><F=N><D=" + Cres.get().getString("location") + ">");
        tableFormat.addField(
                "<"+SYS_CONTACT+"><S><F=N><D=" + getResource(SYS_CONTACT + "Descr") + ">");

        tableFormat.addField(
                FieldFormat.create("<driverStatus><S><F=N><D=" + Lsres.get().getString("devDriverStatus") + ">"));
        tableFormat.addField(FieldFormat.create("<syncTime><D><F=N><D=" + Lsres.get().getString("devLastSyncTime") + ">"));

        // upTime is a long edited with the period editor, whose options are encoded by
        // encodePeriodEditorOptions(1, 8).
        String periodOptions = LongFieldFormat.encodePeriodEditorOptions(1, 8);
        tableFormat.addField(
                FieldFormat.create("<" + UP_TIME_FIELD + "><L><F=N><D=" + getResource("sysUptimeDescr") + ">"
                        + "<E=" + "period" + ">"
                        + "<O=" + periodOptions + ">"));

        ff = FieldFormat.create("<syncStatus><I><D=" + Lsres.get().getString("devSyncStatus") + ">");
        for (Map.Entry<Integer, String> e : DefaultDeviceContext.SYNC_STATUS_COMMENTS.entrySet())
            ff.addSelectionValue(e.getKey(), e.getValue());
        tableFormat.addField(ff);

        tableFormat.addField(FieldFormat.create("<syncDetails><S><D=" + Lsres.get().getString("devSyncDetails") + ">"));

        // Example: context "a.b.dev1", icon "router" and status "2" give
        // "a.b.dev1:configure!$router_2". With a null status the suffix is dropped, giving
        // "a.b.dev1:configure!$router".
        tableFormat.addBinding("device#options", "{"+CONTEXT_FIELD+"}+':configure!$' + "
                + "{"+ICON_FIELD+"} + ({"+STATUS_FIELD+"} != null ? '_' + {"+STATUS_FIELD+"} : '')");

        return tableFormat;
    }


    /**
     * Reads only the variables the context lists for this caller, so a device lacking one of them
     * leaves that field unset instead of raising an error. info and contextStatus are read after
     * the loop without that check.
     */
    public DataTable createTable(CallerController cc, Context target)
        throws ContextException
    {
        TableFormat tableFormat = createFormat();

        DataTable dt = new DataTable(tableFormat);
        DataRecord record = dt.addRecord();

        List<VariableDefinition> vds = target.getVariableDefinitions(cc);

        boolean sysName = false;
        boolean sysDescr = false;

        for (VariableDefinition vd : vds) {
            // The status variable's first record feeds the driver, connection and sync fields; the
            // record's own status field is filled later from contextStatus.
            if (vd.getName().equals(STATUS_FIELD)) {
                DataTable value = target.getVariable(STATUS_FIELD, cc);

                String driver = value.rec().getString("driver");
                Date syncTime = value.rec().getDate("syncTime");

                String driverStatus = value.rec().getString("driverStatus");
                int connectionStatus = value.rec().getInt("connectionStatus");

                int syncStatus = value.rec().getInt("syncStatus");
                String syncDetails = value.rec().getString("syncDetails");

                record.setValue("connectionStatus", connectionStatus);
                record.setValue("driver", driver);
                record.setValue("driverStatus", driverStatus);
                record.setValue("syncTime", syncTime);

                record.setValue("syncStatus", syncStatus);
                record.setValue("syncDetails", syncDetails);
                continue;
            }

            if (vd.getName().equals("connectionProperties")) {
                DataTable value = target.getVariable("connectionProperties", cc);
                record.setValue("address", value.get());
                continue;
            }

            if (vd.getName().equals(SYS_NAME)) {
                DataTable value = target.getVariable(SYS_NAME, cc);
                record.setValue("sysName", value.get());
                // Marks that the device supplied sysName, so the fallback after the loop is
                // skipped; sysDescr works the same way.
                sysName = true;
                continue;
            }

            if (vd.getName().equals(SYS_DESCR)) {
                DataTable value = target.getVariable(SYS_DESCR, cc);
                record.setValue("sysDescr", value.get());
                sysDescr = true;
                continue;
            }

            if (vd.getName().equals(SYS_LOCATION)) {
                DataTable value = target.getVariable(SYS_LOCATION, cc);
                record.setValue("sysLocation", value.get());
                continue;
            }

            if (vd.getName().equals(SYS_CONTACT)) {
                DataTable value = target.getVariable(SYS_CONTACT, cc);
                record.setValue("sysContact", value.get());
                continue;
            }

            if (vd.getName().equals(SYS_UP_TIME)) {
                DataTable value = target.getVariable(SYS_UP_TIME, cc);
                if (value != null)
                    record.setValue(UP_TIME_FIELD, value.get());
                continue;
            }

        }



        // A null table leaves icon or status unset, and the binding then omits the status suffix.
        DataTable infoData = target.getVariable(INFO_VARIABLE, cc);
        if (infoData != null) {
            record.setValue(ICON_FIELD, infoData.rec().getValue("icon"));
        }

        DataTable statData = target.getVariable("contextStatus", cc);
        if (statData != null) {
            record.setValue(STATUS_FIELD, statData.rec().getValue("status"));
        }

        record.setValue(CONTEXT_FIELD, target.getPath());
        record.setValue(DEVICE_FIELD, target.getDescription());


        // Example: for a context named router1 and described as Main router, with neither variable
        // defined, sysName becomes router1 and sysDescr becomes Main router, which is also the
        // device field's value.
        if (!sysName)
            record.setValue("sysName", target.getName());

        if (!sysDescr)
            record.setValue("sysDescr", target.getDescription());

        return dt;
    }


    /**
     * Returns the resource string for the given key from the RESOURCES map
     * 
     * @param key resource key
     * @return resource string, or null if the key is unknown
     */
    public static String getResource(String key)
    {
        return RESOURCES.get(key);
    }

}
