/*
 * Discovery provider for the Samba driver. It offers one discoverable service definition and has
 * no discovery settings variables. It creates new devices through the server's device manager with
 * the discovered address, and it applies the discovered parameters to an existing device context.
 */
package com.renretec.linkserver.plugin.device.samba;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.discovery.AbstractDiscoveryProvider;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class SambaDiscoveryProvider extends AbstractDiscoveryProvider {

	public SambaDiscoveryProvider(DeviceDriver driver) {
		super(driver);
	}

	
	
	@Override
	public List<DiscoverableServiceDefinition> getAvailableServices() {
		List<DiscoverableServiceDefinition> list = new LinkedList<DiscoverableServiceDefinition>();		
		list.add(new SambaDiscoverableServiceDefinition(this));
		
		return list;
	}
	

	@Override
	public Collection<VariableDefinition> getDiscoverySettingsVariableDefinitions() {
		// Returns null, not an empty collection.
		return null;
	}
	
	
	@Override
	public void configureService(String serviceId, boolean enable, DeviceContext deviceContext, DataTable parameters, CallerController callerController)
			throws ContextException {
		// suspend is set to the opposite of enable, so disabling a discovered service suspends the
		// device. The discovered parameters then replace the whole connection properties table.
		deviceContext.setVariableField("genericProperties", "suspend", !enable, callerController);
		deviceContext.setVariable(SambaDeviceDriver.V_CONNECTION_PROPERTIES, callerController, parameters);
	}

	
	@Override
	public DeviceContext createDevice(String username, String deviceName, String descriptionString, String address, CallerController caller)
			throws ContextException {
		DefaultDeviceContext dc = Server.getDeviceManager().create(username, deviceName, descriptionString, getDriver());

		// Only the address field of the connection properties is set here.
		dc.setVariableField(SambaDeviceDriver.V_CONNECTION_PROPERTIES, SambaDeviceDriver.VF_CONNECTION_PROPERTIES_ADDRESS, address, caller);

		return dc;
	}


}
