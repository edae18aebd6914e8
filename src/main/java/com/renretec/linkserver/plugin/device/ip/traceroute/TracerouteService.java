/*
 * Device service that publishes the traceroute result variable. readVariableValue resolves the
 * destination and the local source, reads the settings into TracerouteParameters, and runs the
 * trace. It then passes each hop's results to TracerouteNode, which appends one details row per
 * hop. The run counts as successful only when the last hop's address equals the destination. Every
 * failure path goes through goOffline, which sets successful to false, stores the message in the
 * common error field and reports it to the status.
 */
package com.renretec.linkserver.plugin.device.ip.traceroute;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.util.ping.PingHelper;
import com.renretec.linkserver.util.ping.TracerouteHelper;
import com.renretec.linkserver.util.ping.TracerouteRequestResult;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TracerouteService extends SimpleService
{
    
    
    /**
     * Logger category returned by getLog.
     */
    private static final String LOG = "ag.device.ip";
    
    
    public static final String VF_RESULT_SUCCESSFUL = "successful";
    public static final String VF_RESULT_ERROR = "commonError";
    public static final String VF_RESULT_DETAILS = "tracerouteDetails";
    public static final String VF_RESULT_DETAILS_IP = "ip";
    public static final String VF_RESULT_DETAILS_HOST = "host";
    public static final String VF_RESULT_TIME = "time";
    
    
    /**
     * Filled once by the static block below when the class loads.
     */
    public static TableFormat VFT_TRACEROUTE_RESULT = new TableFormat(1, 1);
    
    /**
     * The result holds the successful flag, a common error and a nested details table with one row
     * per hop: ip, host, a nullable time and a per-hop error. The details naming expression labels
     * the table by its row count followed by "hops".
     */
    static
    {
        VFT_TRACEROUTE_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
        VFT_TRACEROUTE_RESULT.addField(CommonFieldFormat.error(VF_RESULT_ERROR, Lres.get().getString("error")));
        
        TableFormat resultDetailsFormat = new TableFormat(1, Integer.MAX_VALUE);
        resultDetailsFormat.addField(FieldFormat.create("<" + VF_RESULT_DETAILS_IP + "><S><D=" + Lres.get().getString("ipAddress") + "><F=N>"));
        resultDetailsFormat.addField(FieldFormat.create("<" + VF_RESULT_DETAILS_HOST + "><S><D=" + Lres.get().getString("hostName") + "><F=N>"));
        resultDetailsFormat.addField(CommonFieldFormat.time(VF_RESULT_TIME, Lres.get().getString("responseTime")).setNullable(true));
        resultDetailsFormat.addField(CommonFieldFormat.error("error", Lres.get().getString("error")));
        resultDetailsFormat.setNamingExpression(new Expression("{#records}+' hops'"));
        VFT_TRACEROUTE_RESULT.addField(FieldFormat.create(VF_RESULT_DETAILS, 'T', Lres.get().getString("tracerouteDetails"), new DataTable(resultDetailsFormat)));
    }
    
    
    /**
     * Taken once per service instance and passed unchanged to every traceroute run by this
     * service.
     */
    private final int tracerouteIdentifier = PingHelper.getNewProcessID();
    
    
    
    public TracerouteService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition)
    {
        super(aDeviceContext, aServiceDefinition);
    }
    
    
    public String getEnabledFieldName() {
		return "enabled";
	}

	public String getServiceVariableName() {
		return TracerouteServiceDefinition.V_TRACEROUTE_SETTINGS;
	}

	/**
	 * A disabled service exposes no variables. Otherwise it exposes the single result variable,
	 * with a synchronization handler attached.
	 */
	@Override
    public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException
    {
        if (!isEnabled())
            return Collections.emptyList();
        
        VariableDefinition vd = new VariableDefinition(getResultVariableName(), VFT_TRACEROUTE_RESULT, true, false, Lres.get().getString("traceroute"), "remote");
        vd.setHelpId("ls_drivers_ip_host_traceroute_results");
        return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
    }
    
    /**
     * Each step that can fail returns the result table at once, with successful false and a
     * message. Later steps do not run.
     */
    @Override
    public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException
    {
        String name = vd.getName();
        // Only the traceroute result variable is handled here; any other name yields null.
        if (!name.equals(TracerouteServiceDefinition.V_TRACEROUTE))
            return null;
        
        status.startOperation("Reading value of " + name);
        DataTable resultDataTable = new DataTable(VFT_TRACEROUTE_RESULT, true);
        DataRecord resultRecord = resultDataTable.rec();
        
        InetAddress destination = null;
		InetAddress source = null;
		try
		{
			destination = InetAddress.getByName(getAddress());
		}
		catch (UnknownHostException ex)
		{
			// The message joins the localized unknown-host text directly to the address with no
			// separator.
			goOffline(resultRecord, "Unknown host: " + Cres.get().getString("unknownHost") + getAddress());
			return resultDataTable;
		}
		TracerouteParameters params = null;
		
		try
    	{
    		source = TracerouteHelper.getLocalHostAddress();
    	} catch (UnknownHostException ex)
    	{
    		goOffline(resultRecord, "Unable to get local host address");
    		return resultDataTable;
    	}
    	
    	try {
    		// Any exception while reading the settings or building the parameters, not only a
    		// missing variable, ends the run offline.
    		DataTable setttingsDataTable = getDeviceContext().getVariable(TracerouteServiceDefinition.V_TRACEROUTE_SETTINGS, Server.getCallerController());
			params = new TracerouteParameters(setttingsDataTable, destination, source, tracerouteIdentifier);
		} catch (Exception ex) {
			goOffline(resultRecord, "Unable to get traceroute settings");
			return resultDataTable;
		}
		
        try
        {
        	// Exceptions thrown by the trace itself or while building rows are caught below and
        	// reported with their message.
        	Map<Integer, TracerouteRequestResult[]> results = params.traceRoute();

        	DataTable resultDetails = getDetailsDataTable(resultRecord, destination, params.getResolveHosts(), results);
            resultRecord.setValue(VF_RESULT_DETAILS, resultDetails);
        } catch (Exception ex)
        {
        	goOffline(resultRecord, "Error while tracing route: " + ex.getMessage());
        	return resultDataTable;
        }
        
        return resultDataTable;
    }

	/**
	 * Appends the hop rows to the details table already in the result record, then sets the
	 * success flag. An IOException while processing marks the run offline, but rows added before
	 * the failure stay in the table.
	 */
	public DataTable getDetailsDataTable(DataRecord resultRecord,
			InetAddress destination, Boolean resolveHosts,
			Map<Integer, TracerouteRequestResult[]> results) {
		DataTable resultDetails = resultRecord.getDataTable(VF_RESULT_DETAILS);
        try
        {
        	InetAddress lastAddress = processResultsAndGetLastAddress(results, resolveHosts, resultDetails);
    		
    		goOnlineIfDestinationAddressWasReachedOrGoOfflineOtherwise(destination, lastAddress, resultRecord);
        } catch (IOException ex)
        {
        	goOffline(resultRecord, "Error while processing traceroute results: " + ex.getMessage());
        }
        
        return resultDetails;
	}
	
	/**
	 * Visits hops in the map's iteration order and keeps only the last address returned. The
	 * result is null if the map is empty or the final hop had no successful reply, even when an
	 * earlier hop reached the destination.
	 */
	public InetAddress processResultsAndGetLastAddress(Map<Integer, TracerouteRequestResult[]> results,
			Boolean resolveHosts, DataTable resultDetails) throws IOException {

		InetAddress currentAddress = null;
		for (TracerouteRequestResult[] result : results.values())
		{
			currentAddress = processResultAndGetAddress(result, resolveHosts, resultDetails);
		}		

		return currentAddress;
	}

	public InetAddress processResultAndGetAddress(TracerouteRequestResult[] result, Boolean resolveHosts,
			DataTable resultDetails) throws IOException {

		// The node does any address building and host lookup in its constructor, so an IOException
		// surfaces here before a row is added.
		TracerouteNode node = new TracerouteNode(result, resolveHosts);
		
		node.addAsRecordTo(resultDetails);
		
		return node.getAddress();
	}

	public void goOnlineIfDestinationAddressWasReachedOrGoOfflineOtherwise(InetAddress destinationInetAddress,
			InetAddress lastVisitedInetAddress, DataRecord resultDataRecord) {

		if (lastVisitedInetAddress != null && Arrays.equals(destinationInetAddress.getAddress(),
				lastVisitedInetAddress.getAddress())) {
			goOnline(resultDataRecord);
		} else {
			goOffline(resultDataRecord, "Unable to reach the destination address "
					+ destinationInetAddress);
		}
	}

	/**
	 * Also pushes the message to the service status, so every failure path reports its error there
	 * as well as in the record.
	 */
	private void goOffline(DataRecord resultDataRecord, String messageString) {
		resultDataRecord.setValue(VF_RESULT_SUCCESSFUL, false);
		resultDataRecord.setValue(VF_RESULT_ERROR, messageString);
		status.reportError(messageString);
	}
	
	/**
	 * Sets only the flag and leaves the common error field untouched.
	 */
	public void goOnline(DataRecord resultDataRecord) {
		resultDataRecord.setValue(VF_RESULT_SUCCESSFUL, true);
	}

    protected Logger getLog()
    {
        return Logger.getLogger(LOG);
    }
}
