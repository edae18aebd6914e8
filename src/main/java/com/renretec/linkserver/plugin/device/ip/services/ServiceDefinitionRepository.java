/*
 * Keeps one class-wide registry of IP service definitions, filled in a fixed order when the class
 * loads and keyed by each definition's own getName() value. Callers can register more definitions
 * through add, list all of them in registration order, or fetch one by name. The four
 * settings-variable names are handed to the SNMP, HTTP, WMI and Samba definitions and are reused
 * by callers that edit those settings.
 */
package com.renretec.linkserver.plugin.device.ip.services;

import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.plugin.device.http.HttpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.dhcp.DhcpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.dns.DnsServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.email.imap.ImapServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.email.pop3.Pop3ServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.email.roundtrip.EmailRoundtripServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.email.smtp.SmtpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.ftp.FtpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.generic.tcp.GenericTcpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.generic.udp.GenericUdpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.ldap.LdapServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.ping.PingServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.radius.RadiusServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.ssh.SshServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.traceroute.TracerouteServiceDefinition;
import com.renretec.linkserver.plugin.device.samba.SambaServiceDefinition;
import com.renretec.linkserver.plugin.device.snmp.SnmpServiceDefinition;
import com.renretec.linkserver.plugin.device.wmi.WmiServiceDefinition;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceDefinitionRepository {
  
  /**
   * Names of the settings variables given to the SNMP, WMI, HTTP and Samba definitions; the SNMP
   * tests use V_SNMP_SETTINGS and V_WMI_SETTINGS to change those settings on a device context.
   */
  public static final String V_SNMP_SETTINGS = "snmpSettings";
  public static final String V_WMI_SETTINGS = "wmiSettings";
  public static final String V_HTTP_SETTINGS = "httpSettings";
  public static final String V_SAMBA_SETTINGS = "sambaSettings";
  
  /**
   * LinkedHashMap keeps insertion order, so iteration starts with ping and ends with Samba in the
   * order the static block adds them.
   */
  public static final Map<String, ServiceDefinition<Service>> SERVICES = new LinkedHashMap<String, ServiceDefinition<Service>>();
  static {
    
    // The order of these calls sets the order in which getServiceDefinitions returns the
    // definitions.
    add(new PingServiceDefinition());
    add(new SnmpServiceDefinition(V_SNMP_SETTINGS, false));
    add(new GenericTcpServiceDefinition());
    add(new GenericUdpServiceDefinition());
    add(new HttpServiceDefinition(V_HTTP_SETTINGS, false));
    add(new FtpServiceDefinition());
    add(new DnsServiceDefinition());
    add(new ImapServiceDefinition());
    add(new Pop3ServiceDefinition());
    add(new SmtpServiceDefinition());
    add(new EmailRoundtripServiceDefinition());
    add(new SshServiceDefinition());
    add(new TracerouteServiceDefinition());
    add(new DhcpServiceDefinition());
    add(new LdapServiceDefinition());
    add(new RadiusServiceDefinition());
    add(new WmiServiceDefinition(V_WMI_SETTINGS, false));
    add(new SambaServiceDefinition(V_SAMBA_SETTINGS, false));
  }
  
  public static void add(@SuppressWarnings("rawtypes") ServiceDefinition aServiceDefinition) {
    
    // A definition whose name is already present replaces the stored value, but LinkedHashMap
    // keeps the key in its first position.
    SERVICES.put(aServiceDefinition.getName(), aServiceDefinition);
  }
  
  public static Collection<ServiceDefinition<Service>> getServiceDefinitions() {
    
    // Returns the map's live values view, so definitions added later through add also appear in
    // it.
    return SERVICES.values();
  }
  
  /**
   * Returns null when no definition is registered under serviceName.
   */
  public static ServiceDefinition getServiceDefinition(String serviceName) {
    //noinspection RedundantCast
    return (ServiceDefinition) SERVICES.get(serviceName);
  }
}
