// Stand-in for the Choice class of the BACnet4J stack (not served by any registry): one of several
// alternative values, with the number of the alternative chosen.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.util.queue.ByteQueue;

public class Choice extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private int contextId;
  private Encodable datum;
  
  public Choice(int contextId, Encodable datum)
  {
    this.contextId = contextId;
    this.datum = datum;
  }
  
  public Choice(ByteQueue queue)
  {
    read(queue);
  }
  
  public int getContextId()
  {
    return contextId;
  }
  
  public Encodable getDatum()
  {
    return datum;
  }
  
  @Override
  public String toString()
  {
    return String.valueOf(datum);
  }
}
