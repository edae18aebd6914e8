// Stand-in for the ErrorClass enumeration of the BACnet4J stack (not served by any registry): the class of a BACnet error.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class ErrorClass extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final ErrorClass device = new ErrorClass(0);
  public static final ErrorClass object = new ErrorClass(1);
  public static final ErrorClass property = new ErrorClass(2);
  public static final ErrorClass resources = new ErrorClass(3);
  public static final ErrorClass security = new ErrorClass(4);
  public static final ErrorClass services = new ErrorClass(5);
  public static final ErrorClass vt = new ErrorClass(6);
  public static final ErrorClass communication = new ErrorClass(7);
  
  public ErrorClass(int value)
  {
    super(value);
  }
  
  public ErrorClass(ByteQueue queue)
  {
    super(queue);
  }
}
