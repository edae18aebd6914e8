/*
 * Probes a host for TCP discovery by trying to open a socket to each port listed in the
 * connection-properties table. Ports are tried one after another, each with the given timeout, and
 * a failure on one port never stops the others. Records for ports that accept a connection are
 * cloned into a result table, and that table is wrapped as the single value of a services record.
 * The retries argument is not used by the shown code.
 */
package com.renretec.linkserver.plugin.device.ip.generic.tcp;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.aggregate.common.util.SocketHelper;
import com.renretec.linkserver.plugin.AbstractDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;

import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provide autodiscovery functionality for TCP connection.
 */
public class GenericTcpDiscoverableService extends AbstractDiscoverableService
{
    /**
     * Result row format with a single "services" field, which carries the nested table of
     * reachable connection records built in check.
     */
    private static final TableFormat SERVICES_FORMAT = new TableFormat(FieldFormat.create("services", 'T', "Discovered Services"));
    
    /**
     * Connection outcome per port, kept in insertion order. It is a field and is never cleared
     * here, so entries from earlier calls remain and a later call overwrites them port by port.
     */
    private final Map<Integer, Boolean> results = new LinkedHashMap<Integer, Boolean>();
    
    public GenericTcpDiscoverableService(DataTable connectionProperties)
    {
        super(connectionProperties);
    }
    
    /**
     * Checks all socket connections from <code>connectionProperties</code> and if any succeed then this service turned to be
     * available. Only those available connections will be returned in result list.
     * 
     * @see com.renretec.aggregate.common.discovery.DiscoverableService#check(com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition,
     *      java.lang.String, long, int)
     */
    @Override
    public List<DiscoveryResultItem> check(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String address, long timeout, int retries)
    {
        // Shares the connection table's format so the cloned records fit without conversion.
        DataTable resultProperties = new DataTable(getConnectionProperties().getFormat());
        
        for (DataRecord dr : getConnectionProperties().getRecords())
        {
            int port = dr.getInt(GenericTcpServiceDefinition.VF_SETTINGS_PORT);
            // The port is marked false before the attempt, so an exception leaves it recorded as
            // unreachable.
            results.put(port, false);
            
            Socket socket = null;
            
            try
            {
                IpHostDeviceDriver.LOGGER.debug("Checking GenericTcp at " + address + " : " + port + " with timeout " + timeout);
                
                // Kept behind a protected method so a subclass can substitute how the socket is
                // opened.
                socket = createSocket(address, timeout, port);
                
                IpHostDeviceDriver.LOGGER.debug("GenericTcp created socket at " + address + " : " + port + " with timeout " + timeout + "(success: )" +
                        
                        socket.isConnected());
                
                if (socket.isConnected())
                {
                    results.put(port, true);
                    
                    // The record is cloned so the result table does not hold the same record
                    // object as the connection properties.
                    resultProperties.addRecord(dr.clone());
                }
            }
            catch (Exception ex)
            {
                // Any failure, such as a refused connection or a timeout, is only logged at debug
                // level, and the loop goes on to the next port.
                IpHostDeviceDriver.LOGGER.debug("Exceptions while trying to use GenericTcp on " + address + " : " + port + " with timeout " + timeout, ex);
            }
            finally
            {
                // The probe socket is closed in every case, whether it connected or threw.
                if (socket != null)
                {
                    try
                    {
                        socket.close();
                    }
                    catch (IOException ex)
                    {
                        IpHostDeviceDriver.LOGGER.error("GenericTcp unable to close socket" + socket, ex);
                    }
                }
            }
        }
        
        // For example, if ports 23 and 80 are configured and only 80 connects, the result holds
        // one record whose services table has the single port 80 row.
        if (resultProperties.getRecordCount() > 0)
        {
            DataRecord rec = new DataRecord(SERVICES_FORMAT, new Object[] { resultProperties });
            
            return Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, rec));
        }
        
        // Returns null, not an empty list, when no port connected, so callers must check for null.
        return null;
    }
    
    protected Socket createSocket(String address, long timeout, int port) throws IOException
    {
        // The timeout applies to establishing the connection.
        Socket socket = SocketHelper.createSocket(address, port, timeout);
        return socket;
    }
    
}
