/*
 * Holds an operation's fixed menu data and its contexts. execute() runs execute(DataTable) with
 * getDefaultParameters, which is null unless a subclass overrides it. isEnabled reports the flag
 * last set by checkAvailability.
 */
package com.renretec.aggregate.client.operation;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Base of the operations: name, description, icon and group for menus, and the context acted on.
 * Subclasses implement execute(DataTable).
 */
public abstract class AbstractOperation implements Operation
{
  private final String name;
  private String description;
  private final String iconId;
  private final String group;
  private final Context context;
  private final Context invokerContext;
  /**
   * Volatile since availability may be checked and read on different threads; true until the first
   * check.
   */
  private volatile boolean available = true;
  
  public AbstractOperation(String name, String description, String iconId, String group, Context context)
  {
    // The invoker context defaults to the context acted on.
    this(name, description, iconId, group, context, context);
  }
  
  public AbstractOperation(String name, String description, String iconId, String group, Context context, Context invokerContext)
  {
    this.name = name;
    this.description = description;
    this.iconId = iconId;
    this.group = group;
    this.context = context;
    this.invokerContext = invokerContext;
  }
  
  public String getName()
  {
    return name;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public String getIconId()
  {
    return iconId;
  }
  
  public String getGroup()
  {
    return group;
  }
  
  /**
   * Operations of one group are run together when several contexts are selected; 0 by default.
   */
  public int getExecutionGroup()
  {
    return 0;
  }
  
  public boolean isEnabled()
  {
    return available;
  }
  
  /**
   * Checks again whether the operation can run: it cannot once its context is gone.
   */
  public void checkAvailability()
  {
    // getContext is called rather than the field, so a subclass that overrides it decides
    // availability; with the final field alone it is false only for an operation built without a
    // context.
    available = getContext() != null;
  }
  
  public DataTable getDefaultParameters()
  {
    return null;
  }
  
  public void execute()
  {
    execute(getDefaultParameters());
  }
  
  /**
   * Operations that run in the background stop here; others have nothing to stop.
   */
  public void interrupt()
  {
  }
  
  public Context getContext()
  {
    return context;
  }
  
  /**
   * Path of the context acted on, by which the system tree reports the operation.
   */
  public String getContextName()
  {
    return context != null ? context.getPath() : null;
  }
  
  public Context getInvokerContext()
  {
    return invokerContext;
  }
  
  @Override
  public String toString()
  {
    // Description when set, else the name; setDescription changes it later.
    return description != null ? description : name;
  }
}
