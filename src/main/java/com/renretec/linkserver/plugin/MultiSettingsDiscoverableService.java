/*
 * Discovery service that probes a target once per record of its connection-properties table,
 * stopping at the first record whose subclass check returns a non-null result. An empty table, or
 * one where every record fails, yields null. Two helpers close sockets and other Closeables,
 * logging close failures as warnings instead of throwing.
 */
package com.renretec.linkserver.plugin;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class MultiSettingsDiscoverableService extends AbstractDiscoverableService {

    /**
     * Logger category used for the close warnings.
     */
    protected static final String LOG = "ag.device.discovery";

    
    public MultiSettingsDiscoverableService(DataTable connectionProperties) {
        super(connectionProperties);
    }
    
    @Override
    public List<DiscoveryResultItem> check(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String addressString, long timeoutLong, int triesCountInt) {
        // Records are tried in table order, so earlier records take priority when several would
        // succeed.
        for (DataRecord connectionProperties : getConnectionProperties()) {
            List<DiscoveryResultItem> result =  checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(aDiscoverableServiceDefinition, addressString,  timeoutLong,  triesCountInt, connectionProperties);
            if (result!=null) {
                return result;
            }
        }
        return null;
    }
    
    /**
     * Subclasses return null to move on to the next record; any non-null list, even an empty one,
     * ends the search.
     */
    public abstract List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String addressString, long timeoutLong, int triesCountInt,DataRecord connectionProperties);

 
    public void disconnectSocket(Socket socket, String address, int port, String serviceString) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(LOG).warn(serviceString+" failed to close socket at " + address + " : " + port, ex);
        }
    }
    
    /**
     * Catches any Exception, not only IOException, and a null argument is skipped without logging.
     */
    protected void disconnectCloseable(Closeable aClosable, String address, int port, String serviceString) {
        try {
            if (aClosable != null) {
                aClosable.close();
            }
        } catch (Exception ex) {
            Logger.getLogger(LOG).warn(serviceString+" is unable to close " + aClosable + "  at " + address + " : " + port, ex);
        }
    }
}
