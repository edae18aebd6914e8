/*
 * Checks and reads a POP3 server for the IP host driver. During discovery, one method opens a TCP
 * socket to the configured port and, if the service looks open, returns the tried connection
 * properties as a single result item. The other reads the port, timeout, credentials and advanced
 * mail properties from the settings table given to the constructor. It logs in, counts the
 * messages in INBOX and their total size, and returns them in a one-record mail folder info table.
 * Connection and read failures become a null result or an error record rather than exceptions.
 */
package com.renretec.linkserver.plugin.device.ip.email.pop3;

import com.sun.mail.pop3.POP3Folder;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.aggregate.common.util.SocketHelper;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.email.EmailHelper;
import com.renretec.linkserver.plugin.device.ip.services.TCPServiceHelper;
import com.renretec.linkserver.util.PropertiesHelper;

import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Store;

public class Pop3DiscoverableService extends MultiSettingsDiscoverableService
{   
    
    public Pop3DiscoverableService(DataTable connectionProperties)
    {
        super(connectionProperties);
    }
    
    /**
     * Returns null when the socket cannot be created or the service is not seen as open; otherwise
     * returns one item wrapping the same connection properties that were tried.
     */
    @Override
    public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(
            DiscoverableServiceDefinition sd, String address, long discoveryTimeout, int triesCount, DataRecord connectionProperties)
    {
        int port = connectionProperties.getInt("port");
        // A discovery timeout of zero or less falls back to the record's own timeout: with
        // discoveryTimeout 0 and a stored 5000 the probe waits 5000, while discoveryTimeout 2000
        // wins over the stored value.
        long timeout = discoveryTimeout <= 0 ? connectionProperties.getLong("timeout") : discoveryTimeout;
        
        Socket socket = null;
        try
        {
            socket = SocketHelper.createSocket(address, port, timeout);
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            // Runs on both the success and failure paths, so no socket is kept open by the probe.
            disconnectSocket(socket, address, port, "POP3");
        }

        return TCPServiceHelper.isGenericServiceOpen(socket) ? Collections.<DiscoveryResultItem>singletonList(new DiscoveryResultItem(sd, connectionProperties)) : null;
    }

    /**
     * The address comes from the caller, while every other connection parameter comes from the
     * single record of the settings table passed to the constructor.
     */
    public DataTable readPop3VariableValue(String address)
    {
        int port = getConnectionProperties().rec().getInt("port");
        long timeout = getConnectionProperties().rec().getLong("timeout");
        String username = getConnectionProperties().rec().getString("userName");
        String password = getConnectionProperties().rec().getString("password");
        DataTable advancedPropertiesTable = getConnectionProperties().rec().getDataTable("advancedSettings");
        // Extra entries from the advanced settings table are converted to mail session properties
        // and passed to the store connection.
        Properties advancedProperties = PropertiesHelper.tableToProperties(advancedPropertiesTable);
        String folderName = "INBOX";
        int messages = 0;
        int size = 0;
        // A non-null error decides the shape of the result: the later steps skip reading and the
        // returned record carries only the failure text.
        String error = null;
        
        Store store = null;
        
        try
        {
            store = TCPServiceHelper.connectStore(address, "pop3", port, timeout, username, password, advancedProperties);
            
        } catch (Exception ex)
        {
            IpHostDeviceDriver.LOGGER.debug("Error connecting pop3 server: " + ex.toString(), ex);
            // The full exception string is kept here, while read failures below keep only the
            // message.
            error = ex.toString();
        }
        if (store != null && error == null)
        {
            Folder folder = null;
            try
            {
                folder = store.getFolder(folderName);
                
                folder.open(Folder.READ_ONLY);
                messages = folder.getMessageCount();
                // The size comes from the POP3 provider's folder type, so this cast relies on the
                // store having been opened with the "pop3" protocol.
                size = ((POP3Folder)folder).getSize();
                folder.close(false);
                // If reading throws, the folder and store are closed in the finally block below.
                store.close();
            } catch (MessagingException ex)
            {
                IpHostDeviceDriver.LOGGER.debug("Error reading pop3 server variable: " + ex.getMessage(), ex);
                error = ex.getMessage();
            } finally
            {
                try
                {
                    if (folder != null && folder.isOpen())
                    {
                        folder.close(false);
                    }
                } catch (Exception ex)
                {
                    IpHostDeviceDriver.LOGGER.debug("Error closing pop3 folder: " + ex.toString(), ex);
                }
                try
                {
                    // After a successful read the store was already closed above, so this check
                    // avoids closing it twice.
                    if (store.isConnected())
                    {
                        store.close();
                    }
                } catch (Exception ex)
                {
                    IpHostDeviceDriver.LOGGER.debug("Error closing pop3 store: " + ex.toString(), ex);
                }
            }
        }
        
        DataTable dt = new DataTable(EmailHelper.VFT_MAIL_FOLDER_INFO);
        DataRecord dr = dt.addRecord();
        if (error == null)
        {
            dr.setValue("successful", true);
            dr.setValue("messages", messages);
            // The int size is widened to long, presumably to match the type of the size field in
            // the result format.
            dr.setValue("size", (long) size);
        } else
        {
            dr.setValue("successful", false);
            dr.setValue("error", error);
        }
        return dt;
    }
    
}
