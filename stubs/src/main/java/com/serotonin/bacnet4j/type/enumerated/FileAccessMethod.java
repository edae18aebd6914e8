// Stand-in for the FileAccessMethod enumeration of the BACnet4J stack (not served by any registry): how a file is accessed.
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.util.queue.ByteQueue;

public class FileAccessMethod extends Enumerated
{
  private static final long serialVersionUID = 1L;
  
  public static final FileAccessMethod recordAccess = new FileAccessMethod(0);
  public static final FileAccessMethod streamAccess = new FileAccessMethod(1);
  
  public FileAccessMethod(int value)
  {
    super(value);
  }
  
  public FileAccessMethod(ByteQueue queue)
  {
    super(queue);
  }
}
