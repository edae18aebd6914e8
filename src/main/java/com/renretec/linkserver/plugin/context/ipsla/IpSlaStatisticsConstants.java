/*
 * Holds string keys for statistics, grouped as overall round-trip time, HTTP phase times,
 * jitter-operation figures and ICMP jitter figures.
 */
package com.renretec.linkserver.plugin.context.ipsla;

public class IpSlaStatisticsConstants
{

  public final static String RTT_COMPLETION_TIME = "ipSlaRtt";

  
  public final static String HTTP_OPER_DNS_RTT = "ipSlaHttpDnsRtt";
  public final static String HTTP_OPER_TCP_CONNECT_RTT = "ipSlaTcpConnectRtt";
  public final static String HTTP_OPER_TRANSACTION_RTT = "ipSlaHttpTransactionRtt";


  /**
   * The ICMP group below has jitter, latency and packet-loss keys but no MOS counterpart.
   */
  public final static String JITTER_OPER_MOS = "ipSlaJitterMos";
  public final static String JITTER_JITTER = "ipSlaJitter";
  public final static String JITTER_LATENCY = "ipSlaJitterLatency";
  public final static String JITTER_PACKET_LOSS = "ipSlaJitterPacketLoss";


  public final static String ICMP_JITTER_JITTER = "ipSlaIcmpJitter";
  public final static String ICMP_JITTER_LATENCY = "ipSlaIcmpJitterLatency";
  public final static String ICMP_JITTER_PACKET_LOSS = "ipSlaIcmpJitterPacketLoss";
}
