/*
 * Defines the server function "ping" and the stateful worker that runs it. The worker sends a
 * number of pings to a device address, keeps a bounded window of recent results and summarises
 * that window into a PingInfo table in PingHelper.VFT_PING. The function definition wraps every
 * call in a new PingFunction, so its window starts empty. Results pile up across calls only on a
 * kept instance, as PingService holds for its variable reads. Failures on the function path come
 * back as an error table, not as an exception.
 */
package com.renretec.linkserver.plugin.device.ip.ping;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.snmp.SnmpData;
import com.renretec.linkserver.util.ping.Ping;
import com.renretec.linkserver.util.ping.PingHelper;
import com.renretec.linkserver.util.ping.PingInfo;
import com.renretec.linkserver.util.ping.PingRequestResult;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

public class PingFunction {
	public static final String F_NAME = "ping";

	/**
	 * Input format is the ping settings format without its enabled field; the removal is made on
	 * the clone.
	 */
	private static final TableFormat FIFT_PING = Ping.VFT_PING_SETTINGS.clone();
	static {
		FIFT_PING.removeField("enabled");
	}
	private static final TableFormat FOFT_PING = PingHelper.VFT_PING;

	public static void install(BaseServerContext netmanagementContext) {
		installFunction(netmanagementContext);
	}

	public static void installFunction(BaseServerContext netmanagementContext) {
		netmanagementContext.addFunctionDefinition(createFunctionDefinition());
	}

	protected static FunctionDefinition createFunctionDefinition() {
		FunctionDefinition fd = new FunctionDefinition(F_NAME, FIFT_PING, FOFT_PING, Lres.get().getString("pingFunction"));

		// Only callers with manager permissions may run the function.
		fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
		fd.setImplementation(new FunctionImplementation() {

			@Override
			public DataTable execute(Context con, FunctionDefinition def,
					CallerController caller, RequestController request,
					DataTable parameters) throws ContextException {
				try {
					// A new instance per call means the summary covers only the pings sent in this
					// call.
					return new PingFunction().execute((DeviceContext) con, parameters);
				} catch (Exception ex) {
					// Any failure becomes an error table carrying the localized message, including
					// a context that fails the DeviceContext cast.
					return SnmpData.errorResponse(MessageFormat.format(Lres.get().getString("pingError"), ex.getMessage()));
				}
			}

		});

		return fd;
	}

	/**
	 * Allocated once per instance and passed to every pingHost call that the instance makes.
	 */
	int id = PingHelper.getNewProcessID();
	/**
	 * Window of recent results, oldest first; doPing adds at the tail and drops from the head.
	 */
	List<PingRequestResult> pingRequestCache = new LinkedList<PingRequestResult>();

	/**
	 * All five settings come from the first parameter record. Example: pingCount 3 and storageSize
	 * 5 on an instance already holding 4 results gives a window of 5, then 6 trimmed to 5, then 6
	 * trimmed to 5, so the two oldest are dropped. With pingCount 0 no ping is sent and only the
	 * cached results are summarised.
	 */
	protected DataTable execute(DeviceContext context, DataTable parametersDataTable) throws DataTableException, DeviceException {

		int numberOfPingsToSend = parametersDataTable.rec().getInt("pingCount");
		int numberOfRequestsToStore = parametersDataTable.rec().getInt("storageSize");
		long timeout = parametersDataTable.rec().getLong("timeout");
		int packetDataSize = parametersDataTable.rec().getInt("packetDataSize");

		int offlineCriterion = parametersDataTable.rec().getInt("offlineCriterion");

		for (int i = 0; i < numberOfPingsToSend; i++) {
			doPing(context, numberOfRequestsToStore, timeout, packetDataSize);
		}

		// The whole window is judged against offlineCriterion, not just the pings from this call.
		PingInfo pi = PingHelper.handlePingRequests(pingRequestCache, offlineCriterion);
		return DataTableConversion.beanToTable(pi, PingHelper.VFT_PING, true);
	}

	private void doPing(DeviceContext context, int numberOfRequestsToStore, long timeout, int packetDataSize) throws DeviceException {
		PingRequestResult request = PingHelper.pingHost(context.getAddress(), timeout, id, packetDataSize);
		pingRequestCache.add(request);
		// Trimming after each add keeps the size at or below storageSize; with storageSize 0 each
		// result is added and removed at once, leaving the window empty.
		if (pingRequestCache.size() > numberOfRequestsToStore) {
			pingRequestCache.remove(0);
		}
	}

	/**
	 * PingService calls this when the settings the results depend on change.
	 */
	public void clearCache() {
		pingRequestCache.clear();
	}
}
