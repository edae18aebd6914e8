// Stand-in for the ActionList class of the BACnet4J stack (not served by any registry): the commands of one action of a command object.
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.util.queue.ByteQueue;

public class ActionList extends BaseType
{
  private static final long serialVersionUID = 1L;
  
  private SequenceOf<ActionCommand> action;
  
  public ActionList(SequenceOf<ActionCommand> action)
  {
    this.action = action;
  }
  
  public ActionList(ByteQueue queue)
  {
    read(queue);
  }
  
  public SequenceOf<ActionCommand> getAction()
  {
    return action;
  }
  
  @Override
  public String toString()
  {
    return "ActionList[" + "action=" + action + "]";
  }
}
