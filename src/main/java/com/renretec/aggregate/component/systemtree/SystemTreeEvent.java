/*
 * Event from a system tree component carrying the invoker context, the source contexts, the target
 * context and an operation. It is a mutable holder filled through setters after construction, and
 * any field left unset is null.
 */
package com.renretec.aggregate.component.systemtree;

import com.renretec.aggregate.client.macro.PlatformEvent;
import com.renretec.aggregate.client.operation.Operation;

public class SystemTreeEvent extends PlatformEvent<SystemTreeControllable>
{
  
  private String invokerContext;
  /**
   * Several sources can be given; the array is stored as passed, so later changes to it are
   * visible through the getter.
   */
  private String[] sourceContext;
  private String targetContext;
  private Operation operation;
  
  public SystemTreeEvent(SystemTreeControllable source)
  {
    super(source);
  }
  
  public void setInvokerContext(String invokerContext)
  {
    this.invokerContext = invokerContext;
  }
  
  public void setSourceContext(String[] sourceContext)
  {
    this.sourceContext = sourceContext;
  }
  
  public void setTargetContext(String targetContext)
  {
    this.targetContext = targetContext;
  }
  
  public void setOperation(Operation operation)
  {
    this.operation = operation;
  }
  
  public String getInvokerContext()
  {
    return invokerContext;
  }
  
  public String[] getSourceContext()
  {
    return sourceContext;
  }
  
  public String getTargetContext()
  {
    return targetContext;
  }
  
  public Operation getOperation()
  {
    return operation;
  }
  
}
