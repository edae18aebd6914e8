/*
 * Serves a device variable's value from a master context, whose path is in the synchronization
 * options, instead of from the device. fetchMaster resolves that context lazily and keeps it once
 * found. It requires the context to be a common table context. It then subscribes a listener to
 * the context's "updated" events and marks the setting as updated. Reads call the master's "view"
 * function with the device context path. The "modified" date in the master's "status" variable
 * drives both the server modification time and the update check. deinitialize removes the listener
 * only when a master was found.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.AbstractValueReader;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.aggregate.common.device.sync.ValueReader;
import com.renretec.aggregate.common.device.sync.ValueWriter;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.cdata.CommonTableContext;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.DeviceHelper;

import java.util.Date;

import org.apache.log4j.Logger;

public class MasterValueSynchronizatioHandler extends SynchronizationHandler {

	/**
	 * Null until the configured path resolves; once set it is never looked up again, so the
	 * listener is registered only once.
	 */
	private Context master;
	/**
	 * Kept so deinitialize can remove the same listener instance it added.
	 */
	private MasterValueUpdateListener updateListener;

	public MasterValueSynchronizatioHandler() {
		super(LinkServer.getCallerController(), DefaultDeviceContext.DEVICE_CONTROLLER_REQUEST);	
	}

	public void initialize(DefaultDeviceContext deviceContext, String variable, SettingSynchronizationOptions synchronizationOptions, boolean check) throws ContextException {
		super.initialize(deviceContext, variable, synchronizationOptions, check);
		// A missing master does not fail initialization here, but a master of the wrong type does,
		// because check is true.
		fetchMaster(false, true);		
	}

	/**
	 * ensure turns a missing master into an error, and check turns a master of any type other than
	 * the common table context type into an error; nothing happens once master is set.
	 */
	private void fetchMaster(boolean ensure, boolean check) throws ContextException {
		if (master == null) {
			// A null master path leaves master null without any lookup; the lookup runs under the
			// server's caller controller, not the caller of the current request.
			master = getSynchronizationOptions().getMaster() != null ? getDeviceContext().getRoot().get(getSynchronizationOptions().getMaster(), LinkServer.getCallerController()) : null;
			if (master != null) {
				if (check && !master.getType().equals(ContextUtils.getTypeForClass(CommonTableContext.class))) {
					throw new ContextException(Lsres.get().getString("devInvalidMasterValue") + getVariable());
				}
				updateListener = new MasterValueUpdateListener(getDeviceContext(), getVariable());
				master.addEventListener("updated", updateListener);
				getDeviceContext().getSettingStatus(getVariable()).setUpdated(true);
			} else {
				if (ensure) {
					throw new ContextException(Lsres.get().getString("devMasterValueNotAvail") + getSynchronizationOptions().getMaster());
				}
			}
		}
	}

	@Override
	public void deinitialize() {
		if (master != null) {
			master.removeEventListener("updated", updateListener);
		}				
	}	

	@Override
	public VariableStatus getCustomStatus() {
		return new VariableStatus("vs_sync_master", DeviceHelper.getMasterValueDescription(getSynchronizationOptions(), LinkServer.getCallerController()));		
	}
	
	@Override
	public DataTable readFromCache(CallerController caller) throws ContextException {
		DataTable view = fetchCommonTableView(caller);	
		return view;		
	}

	/**
	 * Requires the master to exist, then asks it for this device's view by passing the device
	 * context's path to its "view" function.
	 */
	private DataTable fetchCommonTableView(CallerController caller) throws ContextException {
		fetchMaster(true, true);
		return master.callFunction("view", caller, new Object[]{getDeviceContext().getPath()});
	}

	@Override
	public ValueWriter createServerWriter() {
		return null;
	}

	@Override
	public ValueReader createServerReader() {
		return new AbstractValueReader("Server-side Master Value") {
			@Override
			public DataTable read() throws ContextException, DeviceException, DisconnectionException {
				// Uses the device context's caller controller rather than the server's, and fails
				// with a ContextException when the master cannot be found.
				CallerController caller = getDeviceContext().getCallerController();
				fetchMaster(true, true);
				return fetchCommonTableView(caller);
			}			
		};
	}

	@Override
	public VariableDefinition getPersistentDefinition(VariableDefinition vd) {
		// Starts from the base handler's persistent definition and clears its format, so the
		// stored definition carries no format of its own.
		VariableDefinition res = super.getPersistentDefinition(vd);
		res.setFormat(null);
		return res;
	}

	@Override
	public Date getServerModificationTime() throws ContextException {
		// A missing master is tolerated here and leads to the base modification time.
		fetchMaster(false, true);
		if (master != null) {
			Date ut = getMasterValueUpdateTime(master);
			if (ut != null) {
				return ut;
			}
		}
		
		//Master not exists or is not common table or common table is just blank and not updated
		return super.getServerModificationTime();
	}

	@Override
	public boolean isUpdatedOnTheServer() throws ContextException {
		fetchMaster(false, true);
		if (master != null) {
			// The answer is true only when both times exist and the table's time is strictly
			// later. For example, modified at 2000 ms against a cache time of 1000 ms gives true,
			// and equal times give false. If either time is null, the base answer is used.
			Date deviceCacheTime = getDeviceContext().getSettingStatus(getVariable()).getTime();
			Date commonTableTime = getMasterValueUpdateTime(master);
			if (commonTableTime != null && deviceCacheTime != null) {
				if (commonTableTime.compareTo(deviceCacheTime) > 0) {
					return true;
				} else {
					return false;
				}
			}
		}
	
		return super.isUpdatedOnTheServer();
	}

	private Date getMasterValueUpdateTime(Context master) throws ContextException {
		// Any master that is not a common table context yields null, which sends callers to the
		// base behavior; otherwise the modified date comes from the record of its "status"
		// variable.
		if (!master.getType().equals(ContextUtils.getTypeForClass(CommonTableContext.class))) {
			return null;
		}
		return master.getVariable("status", LinkServer.getCallerController()).rec().getDate("modified");
	}

	private class MasterValueUpdateListener extends ServerEventListener {

		private String variable;
		private final DefaultDeviceContext deviceContext;

		public MasterValueUpdateListener(ServerContext deviceContext, String variable) {
			this.deviceContext = (DefaultDeviceContext) deviceContext;
			this.variable = variable;
		}

		public void handle(Event ev) {
			try {
				// Reacts only to updates whose "variable" field is "value". It marks this
				// variable's sync status, refreshes the device's overall sync status and requests
				// synchronization of the variable. Exceptions are logged to "ag.device" instead of
				// reaching the event source.
				if (ev.getData().rec().getString("variable").equals("value")) {
					deviceContext.updateVariableSyncStatus(variable, true);
					deviceContext.updateGlobalSyncStatus();
					deviceContext.requestSynchronization(variable);
				}
			} catch (Exception ex) {
				Logger.getLogger("ag.device").warn("Error handling master value update event", ex);
			}
		}

	}
}
