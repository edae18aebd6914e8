/*
 * Base for discovery services that keep a DataTable of connection properties, supplied once at
 * construction and read back through getConnectionProperties; the check itself is left to
 * subclasses.
 */
package com.renretec.linkserver.plugin;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;

import java.util.List;

public abstract class AbstractDiscoverableService implements DiscoverableService {

    private DataTable  connectionProperties;
    
    public AbstractDiscoverableService(DataTable connectionPropertiesDataTable) {
        this.connectionProperties=connectionPropertiesDataTable;
    }


   
    
    public DataTable getConnectionProperties() {
        return connectionProperties;
    }
    
    
    /**
     * Subclasses receive the service definition, target address, timeout and retry count for one
     * probe.
     */
    public abstract List<DiscoveryResultItem> check(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String  addressString,long timeoutLong,int triesCountInt);

    
}
