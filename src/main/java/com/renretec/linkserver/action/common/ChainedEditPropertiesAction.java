/*
 * Narrows the chain so the slave runs only when the master returns a properties-edit result coded
 * "saved" that lists at least one changed property that has not been excluded, and only while the
 * global switch is on.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.command.EditPropertiesResult;
import com.renretec.aggregate.common.server.ServerContext;

import java.util.HashSet;
import java.util.Set;

public class ChainedEditPropertiesAction extends ChainedAction
{
  /**
   * Global switch; when false, no changed property can trigger the slave.
   */
  private boolean shouldRunSlave = true;
  /**
   * Properties whose change alone never triggers the slave.
   */
  private final Set<String> shouldNotRunSlaveProperties = new HashSet<String>();
  
  public ChainedEditPropertiesAction(ServerContext masterContext, ActionDefinition master, ServerContext slaveContext, ActionDefinition slave)
  {
    super(masterContext, master, slaveContext, slave);
  }
  
  public void addShouldNotRunSlaveProperty(String property)
  {
    shouldNotRunSlaveProperties.add(property);
  }
  
  public void setShouldRunSlave(boolean shouldRunSlave)
  {
    this.shouldRunSlave = shouldRunSlave;
  }
  
  @Override
  public boolean shouldRunSlave(ActionResult masterResult)
  {
    // Unlike the base class, a result of any other type, including null, never runs the slave.
    if (masterResult instanceof EditPropertiesResult)
    {
      EditPropertiesResult epr = (EditPropertiesResult) masterResult;
      // Example: code "saved", changed {a, b}, excluded {a} gives true through b; with {a, b} both
      // excluded, or with any code other than "saved", it gives false.
      if (epr.getCode().equals("saved"))
        for (String changedProperty : epr.getChangedProperties())
          if (shouldRunSlaveFor(changedProperty))
            return true;
    }
    return false;
  }
  
  public boolean shouldRunSlaveFor(String changedProperty)
  {
    if (shouldRunSlave)
      return !shouldNotRunSlaveProperties.contains(changedProperty);
    else
      return false;
  }
}
