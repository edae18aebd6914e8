/*
 * Monitors a generic TCP service at the device's address. It reads the port, timeout and payload
 * from a service record, sends the payload through a TcpCommunicator and returns the
 * communicator's reply as a table, or returns null after debug logging when any step throws. It
 * gives the base class one shared static result format with success, error, reply and
 * response-time fields, plus fixed protocol, variable-name and help-id strings.
 */
package com.renretec.linkserver.plugin.device.ip.generic.tcp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.generic.GenericService;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class GenericTcpService extends GenericService
{
    private static final String LOG = "ag.device.ip";
    
    /**
     * Every instance shares this one object, since getMonitoringResultFormat returns it rather
     * than a copy.
     */
    public static TableFormat VFT_MONITORING_RESULT = new TableFormat(1, 1);
    
    public static final String VF_SETTINGS_REPLY = "reply";
    
    /**
     * The monitoring result format is built once at class load; it is public and mutable, so later
     * changes affect every service.
     */
    static
    {
        VFT_MONITORING_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
        VFT_MONITORING_RESULT.addField(CommonFieldFormat.error("error", Lres.get().getString("error")));
        // The reply field is nullable, so a result row may carry no reply text; it is edited in a
        // multi-line text area.
        VFT_MONITORING_RESULT.addField(FieldFormat.create(VF_SETTINGS_REPLY, 'S', Lres.get().getString("reply")).setNullable(true).setEditor("textarea"));
        VFT_MONITORING_RESULT.addField(CommonFieldFormat.time("time", Lres.get().getString("responseTime")));
        
        // A row is named by the localized "ok" text when the error field is null, otherwise by the
        // error text itself.
        VFT_MONITORING_RESULT.setNamingExpression(new Expression("{error}==null?'" + Cres.get().getString("ok") + "':{error}"));
    }
    
    public GenericTcpService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition)
    {
        super(aDeviceContext, aServiceDefinition);
    }
    
    @Override
    public String getMonitoringResultDescription(int port)
    {
        // The port goes through Integer.toString so that MessageFormat inserts it as plain digits,
        // for example 8080 rather than the locale-grouped 8,080.
        return MessageFormat.format(Lres.get().getString("genericTCPService"), Integer.toString(port));
    }
    
    @Override
    public TableFormat getMonitoringResultFormat()
    {
        return VFT_MONITORING_RESULT;
    }
    
    @Override
    public String getMonitoringResultHelpId()
    {
        return "ls_drivers_ip_host_tcp_results";
    }
    
    @Override
    public DataTable getValueIn(DataRecord serviceRecord)
    {
        
        try
        {
            // Any exception here, from reading a field, creating the communicator or exchanging
            // data, reaches the catch below and yields null.
            int port = serviceRecord.getInt(GenericTcpServiceDefinition.VF_SETTINGS_PORT);
            
            // The timeout is read as a long and passed to the communicator both for connecting and
            // for the reply read.
            long timeout = serviceRecord.getLong(GenericTcpServiceDefinition.VF_TCP_SERVICES_TIMEOUT);

            Data data = serviceRecord.getData(GenericTcpServiceDefinition.VF_TCP_SERVICES_DATA);

            // Communicator creation is a protected factory method so subclasses can replace it.
            TcpCommunicator communicator = createTcpCommunicator(getAddress(), port, timeout);
            
            DataTable dt = communicator.sendDataAndGetResponseAsDataTable(data);
            
            return dt;
        }
        catch (Exception ex)
        {
            // Failures show up only at debug level, so callers see nothing but a null table.
            Logger.getLogger(LOG).debug("Exception while monitoring generic TCP service", ex);
            return null;
        }
    }
    
    /**
     * The default builds a plain communicator from the device address and the port and timeout
     * read in getValueIn.
     */
    protected TcpCommunicator createTcpCommunicator(String address, int port, long timeout)
    {
        return new TcpCommunicator(address, port, timeout);
    }
    
    @Override
    public String getProtocol()
    {
        return "TCP";
    }
    
    @Override
    public String getVariableName()
    {
        // Both variable names come from the definition class, which keeps this service and its
        // definition in agreement.
        return GenericTcpServiceDefinition.V_TCP;
    }
    
    @Override
    public String getSettingsVariableName()
    {
        return GenericTcpServiceDefinition.V_SETTINGS;
    }
    
    /**
     * Uses the same logger category that getValueIn writes its debug messages to.
     */
    protected Logger getLog()
    {
        return Logger.getLogger(LOG);
    }
}
