// Stand-in for the ServicesSupported class of the BACnet4J stack (not served by any registry): one flag per BACnet service a device supports.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;
import com.serotonin.util.queue.ByteQueue;

public class ServicesSupported extends BitString
{
  private static final long serialVersionUID = 1L;
  
  public ServicesSupported()
  {
    super(new boolean[40]);
  }
  
  public ServicesSupported(ByteQueue queue)
  {
    super(queue);
  }
  
  public boolean isAcknowledgeAlarm()
  {
    return getArgument(0);
  }
  
  public boolean isConfirmedCovNotification()
  {
    return getArgument(1);
  }
  
  public boolean isConfirmedEventNotification()
  {
    return getArgument(2);
  }
  
  public boolean isGetAlarmSummary()
  {
    return getArgument(3);
  }
  
  public boolean isGetEnrollmentSummary()
  {
    return getArgument(4);
  }
  
  public boolean isSubscribeCov()
  {
    return getArgument(5);
  }
  
  public boolean isAtomicReadFile()
  {
    return getArgument(6);
  }
  
  public boolean isAtomicWriteFile()
  {
    return getArgument(7);
  }
  
  public boolean isAddListElement()
  {
    return getArgument(8);
  }
  
  public boolean isRemoveListElement()
  {
    return getArgument(9);
  }
  
  public boolean isCreateObject()
  {
    return getArgument(10);
  }
  
  public boolean isDeleteObject()
  {
    return getArgument(11);
  }
  
  public boolean isReadProperty()
  {
    return getArgument(12);
  }
  
  public boolean isReadPropertyConditional()
  {
    return getArgument(13);
  }
  
  public boolean isReadPropertyMultiple()
  {
    return getArgument(14);
  }
  
  public boolean isWriteProperty()
  {
    return getArgument(15);
  }
  
  public boolean isWritePropertyMultiple()
  {
    return getArgument(16);
  }
  
  public boolean isDeviceCommunicationControl()
  {
    return getArgument(17);
  }
  
  public boolean isConfirmedPrivateTransfer()
  {
    return getArgument(18);
  }
  
  public boolean isConfirmedTextMessage()
  {
    return getArgument(19);
  }
  
  public boolean isReinitializeDevice()
  {
    return getArgument(20);
  }
  
  public boolean isVtOpen()
  {
    return getArgument(21);
  }
  
  public boolean isVtClose()
  {
    return getArgument(22);
  }
  
  public boolean isVtData()
  {
    return getArgument(23);
  }
  
  public boolean isAuthenticate()
  {
    return getArgument(24);
  }
  
  public boolean isRequestKey()
  {
    return getArgument(25);
  }
  
  public boolean isIAm()
  {
    return getArgument(26);
  }
  
  public boolean isIHave()
  {
    return getArgument(27);
  }
  
  public boolean isUnconfirmedCovNotification()
  {
    return getArgument(28);
  }
  
  public boolean isUnconfirmedEventNotification()
  {
    return getArgument(29);
  }
  
  public boolean isUnconfirmedPrivateTransfer()
  {
    return getArgument(30);
  }
  
  public boolean isUnconfirmedTextMessage()
  {
    return getArgument(31);
  }
  
  public boolean isTimeSynchronization()
  {
    return getArgument(32);
  }
  
  public boolean isWhoHas()
  {
    return getArgument(33);
  }
  
  public boolean isWhoIs()
  {
    return getArgument(34);
  }
  
  public boolean isReadRange()
  {
    return getArgument(35);
  }
  
  public boolean isUtcTimeSynchronization()
  {
    return getArgument(36);
  }
  
  public boolean isLifeSafetyOperation()
  {
    return getArgument(37);
  }
  
  public boolean isSubscribeCovProperty()
  {
    return getArgument(38);
  }
  
  public boolean isGetEventInformation()
  {
    return getArgument(39);
  }
}
