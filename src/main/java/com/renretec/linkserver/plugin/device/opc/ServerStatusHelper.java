/*
 * Turns an OPC server status read over DCOM into a one-record data table with localized field
 * descriptions. createFormat builds an eleven-field format, and getStatus fills a record in that
 * same field order from an OPCSERVERSTATUS. getServerStateString maps the server state enum to a
 * localized label. Values are added by position, so the variable definition passed to getStatus
 * must use a format laid out like createFormat.
 */
package com.renretec.linkserver.plugin.device.opc;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import org.openscada.opc.dcom.da.OPCSERVERSTATE;
import org.openscada.opc.dcom.da.OPCSERVERSTATUS;

public class ServerStatusHelper
{
    
    public static TableFormat createFormat()
    {
        TableFormat tf = new TableFormat(1, 1);
        
        // Each field string holds the field name, a type code, flags and a resource-based
        // description; the I, D and S codes line up with the addInt, addDate and addString calls
        // in getStatus.
        tf.addField(FieldFormat.create("<bandwidth><I><F=N><D=" + Lres.get().getString("statBandwidth") + ">"));
        tf.addField(FieldFormat.create("<buildNumber><I><F=N><D=" + Lres.get().getString("statBuildNumber") + ">"));
        tf.addField(FieldFormat.create("<currentTime><D><F=N><D=" + Lres.get().getString("statCurrentTime") + ">"));
        tf.addField(FieldFormat.create("<groupCount><I><F=N><D=" + Lres.get().getString("statGroupCount") + ">"));
        tf.addField(FieldFormat.create("<lastUpdateTime><D><F=N><D=" + Lres.get().getString("statLastUpdateTime") + ">"));
        tf.addField(FieldFormat.create("<majorVersion><I><F=N><D=" + Lres.get().getString("statMajorVersion") + ">"));
        tf.addField(FieldFormat.create("<minorVersion><I><F=N><D=" + Lres.get().getString("statMinorVersion") + ">"));
        // The state is exposed twice: here as a readable label, and in stateCode as its numeric
        // id.
        tf.addField(FieldFormat.create("<state><S><F=N><D=" + Lres.get().getString("statServerState") + ">"));
        tf.addField(FieldFormat.create("<stateCode><I><F=N><D=" + Lres.get().getString("statServerStateCode") + ">"));
        tf.addField(FieldFormat.create("<startTime><D><F=N><D=" + Lres.get().getString("statStartTime") + ">"));
        tf.addField(FieldFormat.create("<vendorInfo><S><F=N><D=" + Lres.get().getString("statVendorInformation") + ">"));
        
        return tf;
    }
    
    public static DataTable getStatus(VariableDefinition vd, OPCSERVERSTATUS status) throws ContextException
    {
        // The record takes its format from the variable definition, not from createFormat, so a
        // differing field order would put values in the wrong fields.
        DataRecord dr = new DataRecord(vd.getFormat());
        
        // Values are added in the same order as the fields declared in createFormat()
        if (status != null)
        {
            // When status is null, no values are added and the record is wrapped empty.
            dr.addInt(status.getBandWidth());
            dr.addInt((int) status.getBuildNumber());
            // Each OPC timestamp is turned into a Calendar and then into a java.util.Date for the
            // date field.
            dr.addDate(status.getCurrentTime().asCalendar().getTime());
            dr.addInt(status.getGroupCount());
            dr.addDate(status.getLastUpdateTime().asCalendar().getTime());
            dr.addInt((int) status.getMajorVersion());
            dr.addInt((int) status.getMinorVersion());
            dr.addString(getServerStateString(status.getServerState()));
            dr.addInt(status.getServerState().id());
            dr.addDate(status.getStartTime().asCalendar().getTime());
            dr.addString(status.getVendorInfo());
        }
        
        return dr.wrap();
    }
    
    private static String getServerStateString(OPCSERVERSTATE state)
    {
        // Switching on a null enum throws NullPointerException, so getStatus fails if the server
        // state is null.
        switch (state)
        {
            case OPC_STATUS_COMM_FAULT:
                return Lres.get().getString("statCommunicationFailure");
            case OPC_STATUS_FAILED:
                return Lres.get().getString("statFailure");
            case OPC_STATUS_NOCONFIG:
                return Lres.get().getString("statConfigurationError");
            case OPC_STATUS_RUNNING:
                return Lres.get().getString("statRunning");
            case OPC_STATUS_SUSPENDED:
                return Lres.get().getString("statSuspened");
            case OPC_STATUS_TEST:
                return Lres.get().getString("statTest");
            case OPC_STATUS_UNKNOWN:
                return Lres.get().getString("statUnknown");
            default:
                // Any state not listed above falls through here, and its numeric id is appended to
                // a localized prefix, so an id of 9 gives that prefix followed by 9.
                return Lres.get().getString("unknownServerState") + state.id();
        }
    }
}
