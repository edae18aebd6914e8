/*
 * Probes a host for an IMAP service during discovery and reads message statistics from one mailbox
 * folder. Discovery opens a TCP socket with the port and timeout from one settings record and
 * returns a single result item carrying that record when a service answers, or null otherwise.
 * Reading takes port, timeout, credentials, folder, recent flag and advanced properties from the
 * table given at construction, then connects a store, opens the folder read-only, counts messages
 * and sums their sizes. Each phase that fails returns a one-row error table instead of throwing,
 * and a success returns the same format with counts.
 */
package com.renretec.linkserver.plugin.device.ip.email.imap;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.aggregate.common.util.SocketHelper;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.email.EmailHelper;
import com.renretec.linkserver.plugin.device.ip.services.TCPServiceHelper;
import com.renretec.linkserver.util.PropertiesHelper;

import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;

public class ImapDiscoverableService extends MultiSettingsDiscoverableService
{
  public ImapDiscoverableService(DataTable connectionProperties)
  {
    super(connectionProperties);
  }

  public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(DiscoverableServiceDefinition service, String ipAddress, long defaultTimeout, int defaultRetries, DataRecord connectionProperties)
  {
    int port = connectionProperties.getInt("port");
    // A positive caller timeout wins; zero or less falls back to the record's own value, e.g.
    // defaultTimeout 0 with a record timeout of 5000 gives 5000, while defaultTimeout 2000 gives
    // 2000.
    long timeout = defaultTimeout <= 0 ? connectionProperties.getLong("timeout") : defaultTimeout;

    Socket socket = null;
    
    try
    {
      socket = SocketHelper.createSocket(ipAddress, port, timeout);
      
      // A closed port and any exception both give null rather than an empty list, so callers must
      // treat null as no service found.
      return TCPServiceHelper.isGenericServiceOpen(socket) ? Collections.singletonList(new DiscoveryResultItem(service, connectionProperties)) : null;
    } catch (Exception ex)
    {
      return null;
    } finally
    {
      // Runs on every path, including after createSocket threw and the socket was never assigned.
      disconnectSocket(socket, ipAddress, port, "IMAP");
    }
  }

  public DataTable readImapVariableValue(String hostname)
  {
    int port;
    long timeout;
    String userName = null;
    String password = null;

    Properties props = null;
    Store store;
    int messages = 0;
    long fullSize = 0;

    Boolean recent = null;
    String folderName = null;

    try
    {
      DataRecord connectionProperties = getConnectionProperties().rec();
      port = connectionProperties.getInt("port");
      timeout = connectionProperties.getLong("timeout");
      userName = connectionProperties.getString("userName");
      password = connectionProperties.getString("password");
      recent = connectionProperties.getBoolean(ImapServiceDefinition.VF_IMAP_SETTINGS_RECENT);
      folderName = connectionProperties.getString(ImapServiceDefinition.VF_IMAP_SETTINGS_FOLDER);

      // A missing or empty folder setting falls back to the standard IMAP inbox name.
      if (folderName == null || folderName.isEmpty())
      {
        folderName = "INBOX";
      }

      DataTable advancedPropertiesTable = getConnectionProperties().rec().getDataTable("advancedSettings");

      // The advanced settings table becomes extra mail properties that are passed unchanged to
      // connectStore.
      props = PropertiesHelper.tableToProperties(advancedPropertiesTable);
    }
    catch (Exception e)
    {
      // Any failure reading settings, such as a missing field or a wrong type, stops here before a
      // connection is attempted.
      return error("Error reading properties", e);
    }

    try
    {
      store = TCPServiceHelper.connectStore(hostname, "imap", port, timeout, userName, password, props);
    }
    catch (Exception e)
    {
      return error("Error connecting IMAP server", e);
    }

    Folder folder = null;

    try
    {
      folder = store.getFolder(folderName);
      folder.open(Folder.READ_ONLY);

      // The recent flag only chooses which count is reported; the size computed below still covers
      // every message in the folder.
      if (recent)
      {
        messages = folder.getNewMessageCount();
      }
      else
      {
        messages = folder.getMessageCount();
      }

      Message[] allMessages = folder.getMessages();

      if (allMessages != null)
      {
        for (Message message : allMessages)
        {
          // Sizes are summed into a long so a large folder does not overflow an int total.
          fullSize += message.getSize();
        }
      }

      // If reading throws, the folder and store are closed in the finally block instead.
      folder.close(false);
      store.close();
    }
    catch (Exception e)
    {
      return error("Error reading IMAP server variable", e);
    }
    finally
    {
      // After a normal close the folder is no longer open, so it is not closed twice; close errors
      // are swallowed so they cannot replace the table already being returned.
      try
      {
        if (folder != null && folder.isOpen())
        {
          folder.close(false);
        }
      }
      catch (Exception ignored)
      {
      }
      try
      {
        if (store.isConnected())
        {
          store.close();
        }
      }
      catch (Exception ignored)
      {
      }
    }

    // Reached only when settings, connection and folder reading all succeeded.
    return success(messages, fullSize);
  }

  private DataTable success(int numberOfMessages, long sizeInBytes)
  {
    DataRecord dr = getResultRecord();
    dr.setValue("messages", numberOfMessages);
    dr.setValue("size", sizeInBytes);
    dr.setValue("successful", true);

    return dr.getTable();
  }

  private DataTable error(String shortErrorMessage, Exception exception)
  {
    DataRecord dr = getResultRecord();
    dr.setValue("successful", false);
    // The result joins both parts with a colon, e.g. "Error connecting IMAP server: Connection
    // refused".
    dr.setValue("error", shortErrorMessage + ": " + exception.getMessage());

    return dr.getTable();
  }

  /**
   * Each call builds a fresh one-row table, so success and error results never share a record.
   */
  private DataRecord getResultRecord()
  {
    DataTable dt = new DataTable(EmailHelper.VFT_MAIL_FOLDER_INFO);
    DataRecord dr = dt.addRecord();

    return dr;
  }
}
