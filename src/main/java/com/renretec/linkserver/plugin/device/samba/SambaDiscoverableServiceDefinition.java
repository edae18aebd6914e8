/*
 * Discovery service definition that takes its name and description from the provider and passes an
 * empty connection options table. It creates a new SambaDiscoverableService on each instance
 * request.
 */
package com.renretec.linkserver.plugin.device.samba;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;

public class SambaDiscoverableServiceDefinition extends DiscoverableServiceDefinition {

	/**
	 * With a single retry, check makes one attempt per host.
	 */
	private static final int RETRIES = 1;
	private static final int TIMEOUT = 5000;
	
	
	public SambaDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider) {
		super(discoveryProvider, discoveryProvider.getName(), discoveryProvider.getDescription(), new DataTable(), TIMEOUT, RETRIES, true);
	}	
	
	
	@Override	
	public DiscoverableService createServiceInstance() {

		return new SambaDiscoverableService(getConnectionOptions());	
	}	
	

}
