// Stand-in for the ClientCov class of the BACnet4J stack (not served by any registry): the change of value increment a client asks for: a number or the default.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.util.queue.ByteQueue;

public class ClientCov extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private Real realIncrement;
  private Null defaultIncrement;
  
  public ClientCov(Real realIncrement)
  {
    this.realIncrement = realIncrement;
  }
  
  public ClientCov(Null defaultIncrement)
  {
    this.defaultIncrement = defaultIncrement;
  }
  
  public ClientCov(ByteQueue queue)
  {
    read(queue);
  }
  
  public Real getRealIncrement()
  {
    return realIncrement;
  }
  
  public Null getDefaultIncrement()
  {
    return defaultIncrement;
  }
  
  @Override
  public String toString()
  {
    return realIncrement != null ? String.valueOf(realIncrement) : String.valueOf(defaultIncrement);
  }
}
