// Stand-in for the ResultFlags class of the BACnet4J stack (not served by any registry): the flags of a read range result.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;
import com.serotonin.util.queue.ByteQueue;

public class ResultFlags extends BitString
{
  private static final long serialVersionUID = 1L;
  
  public ResultFlags(boolean firstItem, boolean lastItem, boolean moreItems)
  {
    super(new boolean[] { firstItem, lastItem, moreItems });
  }
  
  public ResultFlags(ByteQueue queue)
  {
    super(queue);
  }
  
  public boolean isFirstItem()
  {
    return getArgument(0);
  }
  
  public boolean isLastItem()
  {
    return getArgument(1);
  }
  
  public boolean isMoreItems()
  {
    return getArgument(2);
  }
}
