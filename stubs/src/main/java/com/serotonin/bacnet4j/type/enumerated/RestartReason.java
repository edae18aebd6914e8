// Stand-in for the RestartReason enumeration of the BACnet4J stack (not served by any registry): why a device restarted.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class RestartReason extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final RestartReason unknown = new RestartReason(0);
  public static final RestartReason coldstart = new RestartReason(1);
  public static final RestartReason warmstart = new RestartReason(2);
  public static final RestartReason detectedPowerLost = new RestartReason(3);
  public static final RestartReason detectedPoweredOff = new RestartReason(4);
  public static final RestartReason hardwareWatchdog = new RestartReason(5);
  public static final RestartReason softwareWatchdog = new RestartReason(6);
  public static final RestartReason suspended = new RestartReason(7);
  
  public RestartReason(int value)
  {
    super(value);
  }
  
  public RestartReason(ByteQueue queue)
  {
    super(queue);
  }
}
