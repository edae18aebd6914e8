// Stand-in for the RecipientProcess class of the BACnet4J stack (not served by any registry): a recipient and its process.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.util.queue.ByteQueue;

public class RecipientProcess extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private Recipient recipient;
  private UnsignedInteger processIdentifier;
  
  public RecipientProcess(Recipient recipient, UnsignedInteger processIdentifier)
  {
    this.recipient = recipient;
    this.processIdentifier = processIdentifier;
  }
  
  public RecipientProcess(ByteQueue queue)
  {
    read(queue);
  }
  
  public Recipient getRecipient()
  {
    return recipient;
  }
  
  public UnsignedInteger getProcessIdentifier()
  {
    return processIdentifier;
  }
  
  @Override
  public String toString()
  {
    return "RecipientProcess[" + "recipient=" + recipient + ", " + "processIdentifier=" + processIdentifier + "]";
  }
}
