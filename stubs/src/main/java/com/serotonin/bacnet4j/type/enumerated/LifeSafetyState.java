// Stand-in for the LifeSafetyState enumeration of the BACnet4J stack (not served by any registry): the state of a life safety object.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class LifeSafetyState extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final LifeSafetyState quiet = new LifeSafetyState(0);
  public static final LifeSafetyState preAlarm = new LifeSafetyState(1);
  public static final LifeSafetyState alarm = new LifeSafetyState(2);
  public static final LifeSafetyState fault = new LifeSafetyState(3);
  public static final LifeSafetyState faultPreAlarm = new LifeSafetyState(4);
  public static final LifeSafetyState faultAlarm = new LifeSafetyState(5);
  public static final LifeSafetyState notReady = new LifeSafetyState(6);
  public static final LifeSafetyState active = new LifeSafetyState(7);
  public static final LifeSafetyState tamper = new LifeSafetyState(8);
  public static final LifeSafetyState testAlarm = new LifeSafetyState(9);
  public static final LifeSafetyState testActive = new LifeSafetyState(10);
  public static final LifeSafetyState testFault = new LifeSafetyState(11);
  public static final LifeSafetyState testFaultAlarm = new LifeSafetyState(12);
  public static final LifeSafetyState holdup = new LifeSafetyState(13);
  public static final LifeSafetyState duress = new LifeSafetyState(14);
  public static final LifeSafetyState tamperAlarm = new LifeSafetyState(15);
  public static final LifeSafetyState abnormal = new LifeSafetyState(16);
  public static final LifeSafetyState emergencyPower = new LifeSafetyState(17);
  public static final LifeSafetyState delayed = new LifeSafetyState(18);
  public static final LifeSafetyState blocked = new LifeSafetyState(19);
  public static final LifeSafetyState localAlarm = new LifeSafetyState(20);
  public static final LifeSafetyState generalAlarm = new LifeSafetyState(21);
  public static final LifeSafetyState supervisory = new LifeSafetyState(22);
  public static final LifeSafetyState testSupervisory = new LifeSafetyState(23);
  
  public LifeSafetyState(int value)
  {
    super(value);
  }
  
  public LifeSafetyState(ByteQueue queue)
  {
    super(queue);
  }
}
