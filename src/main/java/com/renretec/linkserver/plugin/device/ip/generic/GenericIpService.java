/*
 * Holds fixed display labels for well-known network services, plus one port number, as static
 * constants. The class has no state or behavior of its own.
 */
package com.renretec.linkserver.plugin.device.ip.generic;

public class GenericIpService
{
  /**
   * The values are human-readable labels with spaces, capitals and punctuation, not protocol
   * identifiers, so comparisons against them must match the exact text.
   */
  public static final String SERVICE_SECURE_HTTP = "Secure HTTP";
  public static final String SERVICE_MICROSOFT_DS = "Microsoft-ds";
  public static final String SERVICE_IIOP = "IIOP";
  public static final String SERVICE_SIMAP = "SIMAP";
  public static final String SERVICE_SPOP = "SPOP";
  public static final String SERVICE_LOTUS_NOTES = "Lotus Notes";
  public static final String SERVICE_MS_SQL_SERVER = "Microsoft SQL Server";
  public static final String SERVICE_CITRIX_ICA = "Citrix ICA Protocol";
  public static final String SERVICE_ORACLE_SQL = "Oracle";
  /**
   * One label covers two services that are listed together.
   */
  public static final String SERVICE_CITRIX_ICA_MS_TERMINAL_SERVER = "Citrix ICA / Microsoft Terminal Server";
  
  public static final String SERVICE_TELNET = "Telnet";
  public static final String SERVICE_TIME = "Time";
  public static final String SERVICE_NAMESERVER = "Nameserver";
  public static final String SERVICE_WHOIS = "whois";
  public static final String SERVICE_TFTP = "TFTP";
  public static final String SERVICE_FINGER = "Finger";
  public static final String SERVICE_SFTP = "SFTP";
  public static final String SERVICE_NNTP = "NNTP";
  public static final String SERVICE_NTP_SNTP = "NTP/SNTP";
  public static final String SERVICE_NETBIOS_NS = "NetBIOS-ns";
  public static final String SERVICE_NETBIOS_DGM = "NetBIOS-dgm";
  public static final String SERVICE_NETBIOS = "NetBIOS";
  public static final String SERVICE_BGP = "BGP";
  public static final String SERVICE_IRC = "IRC";
  public static final String SERVICE_IPX = "IPX";
  public static final String SERVICE_NFS = "NFS";
  public static final String SERVICE_MYSQL = "MySQL";  
  public static final String SERVICE_ICQ = "ICQ";
  public static final String SERVICE_RADMIN = "Radmin";
  public static final String SERVICE_YAHOO_MESSENGER = "Yahoo! Messenger";
  public static final String SERVICE_PC_ANYWHERE = "PCAnywhere";
  /**
   * The two VNC entries differ only by the port number written in the label, 5800 or 5900.
   */
  public static final String SERVICE_VNC_5800 = "VNC (5800)";
  public static final String SERVICE_VNC_5900 = "VNC (5900)";
  public static final String SERVICE_X_WINDOW = "X Windowing System";
  public static final String SERVICE_NAPSTER = "Napster";
  public static final String SERVICE_REAL_SERVER = "RealServer / QuickTime";
  /**
   * The port is part of the label here as well, so this entry stays separate from plain HTTP.
   */
  public static final String SERVICE_HTTP_8080 = "HTTP (8080)";
  /**
   * 23 is the standard Telnet port. It is the only numeric constant in the class.
   */
  public static final int TELNET_PORT = 23;
}
