// Stand-in for the BaseError class of the BACnet4J stack (not served by any registry): the error a
// device answers a confirmed service with.
package com.serotonin.bacnet4j.type.error;

import com.serotonin.bacnet4j.type.constructed.BACnetError;
import com.serotonin.bacnet4j.type.constructed.BaseType;
import com.serotonin.util.queue.ByteQueue;

public class BaseError extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private int choice;
  private BACnetError error;
  
  public BaseError(int choice, BACnetError error)
  {
    this.choice = choice;
    this.error = error;
  }
  
  public BaseError(ByteQueue queue)
  {
    read(queue);
  }
  
  /**
   * The error on the queue, of the class it was written as.
   */
  public static BaseError createBaseError(ByteQueue queue)
  {
    return (BaseError) readObject(queue);
  }
  
  public BACnetError getError()
  {
    return error;
  }
  
  @Override
  public String toString()
  {
    return "choice " + choice + ": " + error;
  }
}
