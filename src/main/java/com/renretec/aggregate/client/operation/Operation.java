/*
 * Contract for a user-invocable operation on a context: display data, enablement and availability
 * checks, execution with or without parameters, interruption, and the target and invoker contexts.
 */
package com.renretec.aggregate.client.operation;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.EntityGroupMember;
import com.renretec.aggregate.common.datatable.DataTable;

public interface Operation extends EntityGroupMember
{
  String getName();
  
  String getDescription();
  
  String getIconId();
  
  String getGroup();
  
  int getExecutionGroup();
  
  boolean isEnabled();
  
  DataTable getDefaultParameters();
  
  void checkAvailability();
  
  void execute();
  
  void execute(DataTable params);
  
  void interrupt();
  
  Context getContext();
  
  Context getInvokerContext();
}
