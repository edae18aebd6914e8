/*
 * Device driver that exposes one SMB file or folder as a device. It adds a connection-properties
 * variable whose format is the service definition's format plus an address field. It creates a
 * SambaService bound to the device context and forwards connect, disconnect, reads, writes,
 * access-setting changes and synchronization completion to that service. setupDeviceContext has to
 * run before connect, readVariableDefinitions and writeVariableValue, because those read the
 * service field directly. Which variables the device offers depends on whether the service reports
 * its path as a file or a folder.
 */
package com.renretec.linkserver.plugin.device.samba;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SambaDeviceDriver extends AbstractDeviceDriver {
	
	public static final String DEVICE_TYPE = "samba";

	
public static final String V_CONNECTION_PROPERTIES = "connectionProperties";	
	public static final String VF_CONNECTION_PROPERTIES_ADDRESS = "address";
	
	

	public static final TableFormat VFT_CONNECTION_PROPERTIES = SambaServiceDefinition.VFT_CONNECTION_PROPERTIES.clone();
	static {
		// The driver's format starts from the service definition's format. This block inserts the
		// address field at index 1 and makes the enabled field default to true and hidden.
		VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_ADDRESS + "><S><D=" +
				Cres.get().getString("address") + ">"), 1);
		VFT_CONNECTION_PROPERTIES.getField("enabled").setDefault(true).setHidden(true);
		
	}


	/**
	 * Set in setupDeviceContext, or lazily by getService. connect, readVariableDefinitions and
	 * writeVariableValue use the field directly, so they need it already set.
	 */
	private SambaService service = null;

	public SambaDeviceDriver() {
		super(Lres.get().getString("samba"), SambaServiceDefinition.SERVICE_DESCRIPTION, VFT_CONNECTION_PROPERTIES);
	}
	
	

	@Override
	public void setupDeviceContext(DeviceContext aDeviceContext) throws ContextException {
		super.setupDeviceContext(aDeviceContext);
		
		// The variable is registered before the service is created; the service definition is
		// built with this same variable name.
		getDeviceContext().addVariableDefinition(createConnectionPropertiesVariableDefinition());
		
		
		setService(createSambaService());
		
		// Each default synchronization option of the service definition is cloned onto the device
		// context under the same key.
		for (Map.Entry<String, SettingSynchronizationOptions> entry : getService().getDefinition().getDefaultSynchronizationOptions().entrySet()) {
			getDeviceContext().setDefaultSynchronizationOptions(entry.getKey(), entry.getValue().clone());
		}
		
		getDeviceContext().setDefaultSynchronizationPeriod(600000L);
		
		getDeviceContext().setDeviceType(SambaDeviceDriver.DEVICE_TYPE);
	}	

	
	@Override
	public void connect() throws DeviceException {
		SambaService.LOGGER.debug("Start connect()");
		
		// The service connects before the base driver's connect. If service.connect throws,
		// super.connect is skipped.
		service.connect();
		
		super.connect();		
	}
	
	
	@Override
	public void disconnect() throws DeviceException {
		SambaService.LOGGER.debug("Start disconnect()");
		
		// getService is used here, so a disconnect before setup creates a service first; the base
		// disconnect runs only after the service disconnects.
		getService().disconnect();
		
		super.disconnect();
	}
	

	@Override
	public boolean isUsesAssets() {
		return false;
	}

	

	@Override
	public boolean isUsesConnections() {
		return true;
	}	
	
	
	@Override
	public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException {
		List<VariableDefinition> defs = new LinkedList<VariableDefinition>();
		
		// A null result makes this method return null rather than an empty list.
		Boolean isFile = service.pathIsFile();

		if ( isFile == null ) {
			return null;
		}
		
		// For a file the list holds attributes (not writable) and, when contents are read, a
		// contents variable writable only if editing is allowed. It also holds a hidden
		// localVariables variable that needs admin permissions to write.
		if ( isFile ) {
			VariableDefinition vd = new VariableDefinition("attributes", SambaMonitoringResult.VFT_FILE_ATTRIBUTES, true, false,
					Lres.get().getString("fileAttributes"), "remote");
			
			defs.add(vd);
			
			if ( service.getReadContents() ) {
				vd = new VariableDefinition("contents", SambaMonitoringResult.VFT_FILE_CONTENTS, true, service.getAllowEditing(),
						Lres.get().getString("fileContents"), "remote");
				
				defs.add(vd);				
			}
			
			vd = new VariableDefinition("localVariables", SambaServiceDefinition.VFT_LOCAL_VARIABLES, true, true);
			vd.setHidden(true);
			vd.setWritable(true);
			vd.setWritePermissions(ServerPermissionChecker.getAdminPermissions());
			
			defs.add(vd);			
		} else {
			// For a folder only attributes and, when contents are read, contents are offered; no
			// localVariables variable is added.
			VariableDefinition vd = new VariableDefinition("attributes", SambaMonitoringResult.VFT_FOLDER_ATTRIBUTES, true, false,
					Lres.get().getString("folderAttributes"), "remote");
			
			defs.add(vd);
			
			if ( service.getReadContents() ) {
				vd = new VariableDefinition("contents", SambaMonitoringResult.VFT_FOLDER_CONTENTS, true, service.getAllowEditing(),
						Lres.get().getString("folderContents"), "remote");
				
				defs.add(vd);
			}
		}
		
		return defs;
	}
	
	@Override
	public DataTable readVariableValue(VariableDefinition vd) throws DeviceException, ContextException, DisconnectionException {
		SambaService.LOGGER.debug("Start readVariableValue( " + vd.getName() + " )");	
		
		DataTable value = getService().readVariableValue(vd, true);
		
		return value;
	}

	@Override
	public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceValue) throws ContextException, DeviceException {
		SambaService.LOGGER.debug("Start writeVariableValue( " + vd.getName() + " )");
		
		try {
			// A disconnection during a write is logged and reported to the caller as a failed
			// write.
			service.writeVariableValue(vd, value, deviceValue);
		} catch ( DisconnectionException ex ) {
			SambaService.LOGGER.warn(ex);
			throw new DeviceException(ex.getMessage(), ex);
		}
	}
	


	@Override
	public void accessSettingUpdated(String nameString) {
		// The service is notified before the base driver handles the change.
		getService().accessSettingUpdated(nameString);		
		super.accessSettingUpdated(nameString);
		
	}



	@Override
	public void finishSynchronization() throws DeviceException {
		// Only the service is told; the base driver's finishSynchronization is not called here.
		getService().finishSynchronization();	
	}
	
	
	
	public VariableDefinition createConnectionPropertiesVariableDefinition() {
		// Writes to connection properties require manager permissions.
		VariableDefinition variableDefinition = new VariableDefinition(V_CONNECTION_PROPERTIES, getConnectionPropertiesFormat(), true, true,
				Cres.get().getString("connectionProperties"), "access");
		variableDefinition.setIconId("var_connection");
		variableDefinition.setHelpId("ls_drivers_http");
		variableDefinition.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
		
		return variableDefinition;
	}	


	
	public Long getCalculateChecksum() throws ContextException {
		// Reads calculateChecksum from the first record as a Long. A ContextException reaches the
		// caller, unlike getPrimaryAddress, which turns it into null.
		return getDeviceContext().getVariable(V_CONNECTION_PROPERTIES, getDeviceContext().getCallerController()).rec().getLong("calculateChecksum");
	}	
	
	

	/**
	 * @return null if can't get an address
	 */
	@Override
	public String getPrimaryAddress() {
		try {
			return getDeviceContext().getVariable(V_CONNECTION_PROPERTIES, getDeviceContext().getCallerController()).rec().getString(VF_CONNECTION_PROPERTIES_ADDRESS);
		} catch ( ContextException e ) {
			return null;
		}
	}	
	
	
	private void setService(SambaService aService) {
		service = aService;
	}


	public SambaService getService() {
		// Creates the service on first use if setupDeviceContext has not done so yet.
		if ( service == null ) {
			setService(createSambaService());			
		}
		
		return service;
	}
	
	
	

	private SambaService createSambaService() {	
		// Each call builds a new definition and service for the current device context; getService
		// and setupDeviceContext keep the result in the field.
		return new SambaServiceDefinition(V_CONNECTION_PROPERTIES, true).createService(getDeviceContext());
	}



	@Override
	public DiscoveryProvider createDiscoveryProvider() {
		// A new discovery provider is created on each call and tied to this driver.
		return new SambaDiscoveryProvider(this);
	}


}
