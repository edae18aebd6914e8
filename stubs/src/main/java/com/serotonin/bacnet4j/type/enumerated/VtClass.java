// Stand-in for the VtClass enumeration of the BACnet4J stack (not served by any registry): a virtual terminal class.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class VtClass extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final VtClass defaultTerminal = new VtClass(0);
  public static final VtClass ansiX3_64 = new VtClass(1);
  public static final VtClass decVt52 = new VtClass(2);
  public static final VtClass decVt100 = new VtClass(3);
  public static final VtClass decVt220 = new VtClass(4);
  public static final VtClass hp_700_94 = new VtClass(5);
  public static final VtClass ibm_3130 = new VtClass(6);
  
  public VtClass(int value)
  {
    super(value);
  }
  
  public VtClass(ByteQueue queue)
  {
    super(queue);
  }
}
