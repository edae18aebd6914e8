// Stand-in for the Reliability enumeration of the BACnet4J stack (not served by any registry): the reliability of an object's value.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class Reliability extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final Reliability noFaultDetected = new Reliability(0);
  public static final Reliability noSensor = new Reliability(1);
  public static final Reliability overRange = new Reliability(2);
  public static final Reliability underRange = new Reliability(3);
  public static final Reliability openLoop = new Reliability(4);
  public static final Reliability shortedLoop = new Reliability(5);
  public static final Reliability noOutput = new Reliability(6);
  public static final Reliability unreliableOther = new Reliability(7);
  public static final Reliability processError = new Reliability(8);
  public static final Reliability multiStateFault = new Reliability(9);
  public static final Reliability configurationError = new Reliability(10);
  public static final Reliability communicationFailure = new Reliability(12);
  public static final Reliability memberFault = new Reliability(13);
  
  public Reliability(int value)
  {
    super(value);
  }
  
  public Reliability(ByteQueue queue)
  {
    super(queue);
  }
}
