// Stand-in for the LogStatus class of the BACnet4J stack (not served by any registry): the status of a log.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;
import com.serotonin.util.queue.ByteQueue;

public class LogStatus extends BitString
{
  private static final long serialVersionUID = 1L;
  
  public LogStatus(boolean logDisabled, boolean bufferPurged)
  {
    super(new boolean[] { logDisabled, bufferPurged });
  }
  
  public LogStatus(ByteQueue queue)
  {
    super(queue);
  }
  
  public boolean isLogDisabled()
  {
    return getArgument(0);
  }
  
  public boolean isBufferPurged()
  {
    return getArgument(1);
  }
}
