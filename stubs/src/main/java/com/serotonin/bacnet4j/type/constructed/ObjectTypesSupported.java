// Stand-in for the ObjectTypesSupported class of the BACnet4J stack (not served by any registry): one flag per object type a device supports.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;
import com.serotonin.util.queue.ByteQueue;

public class ObjectTypesSupported extends BitString
{
  private static final long serialVersionUID = 1L;
  
  public ObjectTypesSupported()
  {
    super(new boolean[31]);
  }
  
  public ObjectTypesSupported(ByteQueue queue)
  {
    super(queue);
  }
  
  public boolean isAnalogInput()
  {
    return getArgument(0);
  }
  
  public boolean isAnalogOutput()
  {
    return getArgument(1);
  }
  
  public boolean isAnalogValue()
  {
    return getArgument(2);
  }
  
  public boolean isBinaryInput()
  {
    return getArgument(3);
  }
  
  public boolean isBinaryOutput()
  {
    return getArgument(4);
  }
  
  public boolean isBinaryValue()
  {
    return getArgument(5);
  }
  
  public boolean isCalendar()
  {
    return getArgument(6);
  }
  
  public boolean isCommand()
  {
    return getArgument(7);
  }
  
  public boolean isDevice()
  {
    return getArgument(8);
  }
  
  public boolean isEventEnrollment()
  {
    return getArgument(9);
  }
  
  public boolean isFile()
  {
    return getArgument(10);
  }
  
  public boolean isGroup()
  {
    return getArgument(11);
  }
  
  public boolean isLoop()
  {
    return getArgument(12);
  }
  
  public boolean isMultiStateInput()
  {
    return getArgument(13);
  }
  
  public boolean isMultiStateOutput()
  {
    return getArgument(14);
  }
  
  public boolean isNotificationClass()
  {
    return getArgument(15);
  }
  
  public boolean isProgram()
  {
    return getArgument(16);
  }
  
  public boolean isSchedule()
  {
    return getArgument(17);
  }
  
  public boolean isAveraging()
  {
    return getArgument(18);
  }
  
  public boolean isMultiStateValue()
  {
    return getArgument(19);
  }
  
  public boolean isTrendLog()
  {
    return getArgument(20);
  }
  
  public boolean isLifeSafetyPoint()
  {
    return getArgument(21);
  }
  
  public boolean isLifeSafetyZone()
  {
    return getArgument(22);
  }
  
  public boolean isAccumulator()
  {
    return getArgument(23);
  }
  
  public boolean isPulseConverter()
  {
    return getArgument(24);
  }
  
  public boolean isEventLog()
  {
    return getArgument(25);
  }
  
  public boolean isGlobalGroup()
  {
    return getArgument(26);
  }
  
  public boolean isTrendLogMultiple()
  {
    return getArgument(27);
  }
  
  public boolean isLoadControl()
  {
    return getArgument(28);
  }
  
  public boolean isStructuredView()
  {
    return getArgument(29);
  }
  
  public boolean isAccessDoor()
  {
    return getArgument(30);
  }
}
