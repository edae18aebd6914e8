/*
 * Abstract base for discoverable IP service definitions; it forwards its arguments unchanged to
 * DiscoverableServiceDefinition.
 */
package com.renretec.linkserver.plugin.device.ip;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;

public abstract class DiscoverableIpServiceDefinition extends DiscoverableServiceDefinition {
    
    public DiscoverableIpServiceDefinition(DiscoveryProvider discoveryProvider, String name, String description, DataTable connectionOptionsDataTable, int defaultDiscoveryTimeout, int defaultDiscoveryRetries) {
        
        // The last superclass argument is fixed to false for every subclass, so callers cannot set
        // it.
        super(discoveryProvider, name, description, connectionOptionsDataTable, defaultDiscoveryTimeout, defaultDiscoveryRetries, false);
    }
}
