/*
 * Base executor that accepts only commands whose type equals the one fixed at construction; its
 * cancel does nothing.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.common.action.GenericActionCommand;

public abstract class AbstractCommandExecutor implements ActionCommandExecutor
{
  private String commandType;


  public AbstractCommandExecutor(String commandType)
  {
    super();
    this.commandType = commandType;
  }

  /**
   * Null commands are refused; a null commandType would throw on any non-null command.
   */
  public boolean canExecute(GenericActionCommand cmd)
  {
    if (cmd == null)
    {
      return false;
    }
    
    return commandType.equals(cmd.getType());
  }

  @Override
  public void cancel()
  {
    
  }
}
