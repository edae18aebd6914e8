/*
 * Wraps one JNDI LDAP connection. The constructor fixes the URL and credentials, connect opens a
 * context with simple authentication, isConnected probes it, search runs queries, and disconnect
 * closes it. Calls must follow that order, because search and isConnected act on the context left
 * by the last connect.
 */
package com.renretec.linkserver.plugin.device.ip.ldap;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

public class LdapServer {

  private final String address;
  private final Integer port;
  private final String userName;
  private final String password;
  private final String ldapUrl;
  private InitialLdapContext ldapContext;
  private final long timeout;

  public LdapServer(String addressString, DataRecord connectionPropertiesDataRecord) {
    this(addressString,
         connectionPropertiesDataRecord.getInt("port"),
         connectionPropertiesDataRecord.getString("userName"),
         connectionPropertiesDataRecord.getString("password"),
         connectionPropertiesDataRecord.getLong("timeout"));
  }

  public LdapServer(String addressString, int portInt, String userNameString, String passwordString, long timeoutLong) {
    this.address = addressString;
    this.port = portInt;
    this.userName = userNameString;
    this.password = passwordString;
    this.timeout = timeoutLong;

    InetAddress realAddress = null;
    try {
      realAddress = InetAddress.getByName(address);
    } catch (UnknownHostException ex) {
      // will be processed later
    }

    String correctAddress = realAddress == null || realAddress instanceof Inet4Address ? address : "[" + address + "]";
    this.ldapUrl = "ldap://" + correctAddress + ":" + port;
  }

  public void connect() throws NamingException {
    this.ldapContext = new InitialLdapContext(buildEnvironment(), null);
  }

  public void disconnect() {
    if (ldapContext == null) {
      return;   // no connection
    }

    try {
      ldapContext.close();
    } catch (Exception ex) {
      IpHostDeviceDriver.LOGGER.debug("Error while closing LDAP context " + ldapUrl, ex);
    }
  }

  /**
   * A connect that returns does not prove the bind is usable; the anonymous test expects connect
   * to pass and this check to fail. Reading the root schema is therefore the real check, and a
   * NamingException or a null schema reports false.
   */
  public boolean isConnected() {
    if (ldapContext == null) {
      return false; // not connected yet
    }

    try {
      DirContext result = ldapContext.getSchema("");
      return result != null;
    } catch (NamingException ex) {
      return false;
    }
  }

  /**
   * Requires a successful connect. A null or empty filter switches to the attribute-matching
   * overload with no attributes, which returns every object directly in the named context.
   * Otherwise the filter is used with default search controls.
   */
  NamingEnumeration<SearchResult> search(String nameString, String filterString) throws NamingException {
    return filterString != null && !filterString.equals("") ? ldapContext.search(nameString, filterString, null) : ldapContext.search(nameString, null);
  }

  private Hashtable buildEnvironment() {
    Hashtable environment = new Hashtable();

    environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    environment.put(Context.SECURITY_AUTHENTICATION, "simple");
    environment.put(Context.SECURITY_PRINCIPAL, userName);
    environment.put(Context.SECURITY_CREDENTIALS, password);
    environment.put(Context.PROVIDER_URL, ldapUrl);
    // The timeout is passed in milliseconds as the provider's read timeout, so a slow reply,
    // including the bind inside connect, raises a NamingException.
    environment.put("com.sun.jndi.ldap.read.timeout", String.valueOf(timeout));

    return environment;
  }

  public String getUrl() {
    return ldapUrl;
  }
}
