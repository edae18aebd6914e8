/*
 * Checks whether a host runs an SMTP server, for discovery and for a live reachability reading.
 * Discovery opens a TCP socket, confirms the port is open, sends a HELO line and accepts the host
 * only if the reply starts with 250. The reachability reading instead connects a JavaMail SMTP
 * transport and records success or an error message in a one-row result table. The static helpers
 * build mail properties and an optional authenticator from explicit values. Their instance
 * overloads take port, timeout and credentials from the first record of the connection settings.
 */
package com.renretec.linkserver.plugin.device.ip.email.smtp;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.aggregate.common.util.SocketHelper;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.services.TCPServiceHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;

public class SmtpDiscoverableService extends MultiSettingsDiscoverableService {
    
    private static final String HELO_REQUEST = "HELO mailprobe.example";
    /**
     * Prefix the first reply line must carry; in SMTP, code 250 means the command completed.
     */
    private static final String HELO_ANSWER = "250";
    
    public SmtpDiscoverableService(DataTable connectionProperties) {
      super(connectionProperties);
    }
    
    /**
     * Returns a one-item list holding the probed settings record when the host answers like an
     * SMTP server, and null when the connection fails, the port is closed, the reply differs or
     * any exception occurs.
     */
    @Override
    public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String address, long discoveryTimeout, int triesCount, DataRecord connectionProperties) {
      
      
      int port = connectionProperties.getInt("port");
      // A non-positive discovery timeout falls back to the record's own timeout, so passing 0 with
      // a record timeout of 5000 gives 5000 ms for both connecting and reading.
      long timeout = discoveryTimeout <= 0 ? connectionProperties.getLong("timeout") : discoveryTimeout;
      
      Socket socket = null;
      
      
      try {
        socket = SocketHelper.createSocket(address, port, timeout);
        // Reads on this socket give up after the same time that was allowed for connecting.
        socket.setSoTimeout((int)timeout);
      } catch (Exception ex) {
        
        // An unreachable host or refused port means the host does not count as an SMTP server.
        return null;
      }
        
        // The socket is closed here because this path returns before the try block whose finally
        // clause would close it.
        if (!TCPServiceHelper.isGenericServiceOpen(socket)) {
          disconnectSocket(socket, address, port, "SMTP");
          return null;
        }
        
        BufferedWriter wr = null;
        BufferedReader rd = null;
        
        try {
          wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
          rd = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          
          wr.write(HELO_REQUEST);
          wr.write("\n");
          wr.flush();
          
          String answer = SocketHelper.readSocketInput(rd, 50000);
          
          // Any other reply, such as a 5xx rejection, rejects the host. A null answer throws here
          // and ends in the catch block, which also returns null.
          if (!answer.startsWith(HELO_ANSWER)) {
            return null;
          }
          
        } catch (Exception ex) {
          
          return null;
        } finally {
          // Writer, reader and socket are closed on every path through the try block, including
          // the early return above.
          disconnectCloseable(wr, address, port, "SMTP");
          disconnectCloseable(rd, address, port, "SMTP");
          disconnectSocket(socket, address, port, "SMTP");
        }
      
      return Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, connectionProperties));
    }
    
  /**
   * Connects an SMTP transport to the address using the settings' port, timeout and credentials.
   * Returns a one-row table whose successful field tells whether the connect call returned, and
   * whose error field is set only on failure.
   */
  public DataTable readSmtpVariableValue(String address) {
  
    // Passing 0 makes the timeout come from the settings record.
    Properties props = prepareProperties(address, 0);

    Authenticator auth = prepareAuthenticator(props);
    
    DataTable dt = new DataTable(SmtpService.VFT_SMTP_RESULT);
    
    DataRecord dr = dt.addRecord();
    
    Transport tr = null;
    try {
      Session session = Session.getInstance(props, auth);
      tr = session.getTransport("smtp");

      tr.connect();
      
      dr.setValue("successful", true);
    } catch (Exception ex) {
      
      dr.setValue("successful", false);
      
      // Prefers the cause's message, then the exception's own message, then its toString, so the
      // error field is never left null on failure.
      if (ex.getCause() != null && ex.getCause().getMessage() != null){
        dr.setValue("error", ex.getCause().getMessage());
      } else if (ex.getMessage() != null){
        dr.setValue("error", ex.getMessage());
      } else {
        dr.setValue("error", ex.toString());
      }
    } finally {
      // The connection is only a reachability check, release it
      if (tr != null) {
        try {
          // A failure while closing is ignored so that it cannot replace the result already
          // written.
          tr.close();
        } catch (Exception ignored) {
        }
      }
    }
    return dt;
  }
  
  /**
   * Reads the port and timeout from the first settings record; a non-positive timeout argument
   * selects the record's timeout.
   */
  public Properties prepareProperties(String address, int discoveryTimeout) {
    int port = getConnectionProperties().rec().getInt("port");
    long timeout = discoveryTimeout <= 0 ? getConnectionProperties().rec().getLong("timeout") : discoveryTimeout;

    return prepareProperties(address, port, timeout);
  }
  
  /**
   * JavaMail reads these values as strings; mail.smtp.timeout is the socket read timeout in
   * milliseconds.
   */
  public static Properties prepareProperties(String address, int port, long timeout) {
    Properties props = new Properties();

    props.put("mail.smtp.host", address);
    props.put("mail.smtp.port", Integer.toString(port));

    props.put("mail.smtp.timeout", Long.toString(timeout));

    return props;
  }
  
  public Authenticator prepareAuthenticator(Properties props) {
    String username = getConnectionProperties().rec().getString("userName");
    String password = getConnectionProperties().rec().getString("password");
    
    return prepareAuthenticator(props, username, password);
  }

  /**
   * Only when both username and password are non-null does it set mail.smtp.auth in the given
   * properties and return an authenticator. Otherwise the properties are left unchanged and null
   * is returned, so the session connects without logging in. Because the properties are changed in
   * place, call this before creating the Session from them.
   */
  public static Authenticator prepareAuthenticator(Properties props, final String username, final String password) {
    Authenticator auth = null;
    if (username != null && password != null) {
      props.put("mail.smtp.auth", Boolean.toString(true));
      auth = new Authenticator() {
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
          return new PasswordAuthentication(username, password);
        }
      };
    }
    return auth;
  }
}
