/*
 * Names the seven statistics channels that VoipHelper defines and that its chart widgets read, so
 * both sides refer to each channel by the same string.
 */
package com.renretec.linkserver.plugin.context.voip;

public class VoipStatisticsConstants
{
  public final static String PHONE_STATE_REGISTERED = "voipStateRegistered";

  public final static String PHONE_STATE_UNREGISTERED = "voipStateUnregistered";

  public final static String PHONE_STATE_DECEASED = "voipStateDeceased";

  public final static String AVERAGE_MOS = "voipAvgMos";
  
  public final static String AVERAGE_JITTER = "voipAvgJitter";
  
  public final static String AVERAGE_LATENCY = "voipAvgLatency";
  
  public final static String AVERAGE_PACKET_LOSS = "voipAvgPacketLoss";
}
