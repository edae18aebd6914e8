/*
 * Static helpers for IP service checks: opening a JavaMail store with optional credentials,
 * reverse-DNS lookup of an address through dnsjava, unsigned byte conversion, and a probe that
 * tells whether a socket yields any input. The system's first nameserver is read once at class
 * load into DNS_ADDRESS, and getHostNameByIP queries only that server.
 */
package com.renretec.linkserver.plugin.device.ip.services;

import com.renretec.aggregate.common.util.SocketHelper;
import com.renretec.linkserver.Lsres;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import sun.net.dns.ResolverConfiguration;

public class TCPServiceHelper {
  
  public static final int HTTP_PORT = 80;
  public static final String INBOX_FOLDER = "INBOX";
  
  /**
   * Stays null when the system lists no nameserver, in which case getHostNameByIP throws
   * IllegalStateException instead of querying.
   */
  public static String DNS_ADDRESS = null;
  static {
    // Only the first entry of the system resolver configuration is kept.
    List nameservers = ResolverConfiguration.open().nameservers();
    if (nameservers.size() > 0) {
      DNS_ADDRESS = nameservers.get(0).toString();
    }
  }
  
  public static Store connectStore(String address, String protocol, int port, long timeout, final String username, final String password, Properties advancedProperties)
      throws MessagingException {
    
    // The authenticator is only created when both username and password are non-null; otherwise
    // the session has no credentials.
    Authenticator auth = null;
    
    if (username != null && password != null) {
      auth = new Authenticator() {
        
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
          
          return new PasswordAuthentication(username, password);
        }
      };
    }
    
    Properties props = new Properties();
    
    // For protocol "imap" the keys become mail.imap.host, mail.imap.port and mail.imap.timeout.
    String prefix = "mail." + protocol;
    
    props.put(prefix + ".host", address);
    props.put(prefix + ".port", Integer.toString(port));
    props.put(prefix + ".timeout", Long.toString(timeout));
    
    // The advanced properties go in last, so any of them with the same key overrides the host,
    // port or timeout set above.
    props.putAll(advancedProperties);
    
    Session session = Session.getInstance(props, auth);
    
    Store store = session.getStore(protocol);
    
    // connect throws MessagingException on failure; on success the open store goes back to the
    // caller, who must close it.
    store.connect();
    
    return store;
  }
  
  public static String getHostNameByIP(byte[] ip) throws IOException {
    
    String addr = "";
    
    for (int i = ip.length - 1; i >= 0; i--) {
      addr += byte2int(ip[i]) + ".";
    }
    
    addr += "in-addr.arpa";
    
    if (DNS_ADDRESS == null) {
      throw new IllegalStateException(Lsres.get().getString("errCanNotObtainSystemDns"));
    }
    
    Resolver res = new SimpleResolver(DNS_ADDRESS);
    Lookup lookup = new Lookup(addr, Type.PTR, DClass.IN);
    lookup.setResolver(res);
    Record[] records = lookup.run();
    
    if (records != null) {
      // Only the first PTR record's data is returned; a null or empty result falls through to
      // return null.
      for (Record record : records) {
        return record.rdataToString();
      }
    }
    
    return null;
  }
  
  /**
   * Copies the eight bits of b from most to least significant into an int, giving the unsigned
   * value 0 to 255; for example the byte 0xC0 (-64) yields 192.
   */
  public static int byte2int(byte b) {
    
    int ret = 0;
    byte work = b;
    
    for (int i = 0; i < 8; i++) {
      ret <<= 1;
      
      if ((work & 0x80) > 0) {
        ret |= 1;
      }
      
      work <<= 1;
    }
    
    return ret;
  }
  
  /**
   * Returns true only when SocketHelper.readSocketInput produces non-null input; null input or any
   * exception thrown while reading gives false. The reader is not closed here, so the socket stays
   * the caller's to close.
   */
  public static boolean isGenericServiceOpen(Socket socket) {
    
    try {
      
      BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()), 50000);
      String request = SocketHelper.readSocketInput(reader, 50000);
      if (request != null) {
        return true;
      }
    } catch (Exception ex) {
      return false;
    }
    
    return false;
  }
  
}
