/*
 * Gathers mail connection settings from one data record and passes them to store connections and
 * SMTP sessions. The constructor copies the user name, password, timeout, port and the advanced
 * settings table, converted to Properties. getAndConnectToStore sends all of these to
 * TCPServiceHelper with the caller's address and protocol. getSession instead builds its
 * properties and authenticator through SmtpDiscoverableService.
 */
package com.renretec.linkserver.plugin.device.ip.email;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.linkserver.plugin.device.ip.email.smtp.SmtpDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.services.TCPServiceHelper;
import com.renretec.linkserver.util.PropertiesHelper;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

public class EmailParameters {
    private String username;
    private String password;
    private long timeout;
    private Integer port;
    /**
     * Package-private; filled from the "advancedSettings" table through PropertiesHelper.
     */
    Properties advancedProperties;
    
    public EmailParameters(DataRecord parametersDataRecord) {
        username = parametersDataRecord.getString("userName");
        password = parametersDataRecord.getString("password");
        timeout = parametersDataRecord.getLong("timeout");
        port = parametersDataRecord.getInt("port");
        advancedProperties = PropertiesHelper.tableToProperties(parametersDataRecord.getDataTable("advancedSettings"));
    }

    public Store getAndConnectToStore(String address, String protocol) throws MessagingException {
        // Connecting is delegated in full to TCPServiceHelper, with the stored port, timeout,
        // credentials and advanced properties.
        return TCPServiceHelper.connectStore(address, protocol, port, timeout, username, password, advancedProperties);
    }
    
    public String getUserName(){
        return username;
    }
    
    public Session getSession(String address) {
        Properties props = SmtpDiscoverableService.prepareProperties(address, port, timeout);
        // The authenticator is built from the same properties and the stored credentials, then
        // both go to Session.getInstance.
        Authenticator auth = SmtpDiscoverableService.prepareAuthenticator(props, username, password);
        Session session = javax.mail.Session.getInstance(props, auth);
        return session;
    }
}
