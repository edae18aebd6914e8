/*
 * Defines a server action that, when executed, asks the action processor to show a guide. It
 * passes the processor the action's description, the path of an optional invoker context and a
 * macro name. The definition object holds these settings, and the nested implementation reads them
 * back from it at execution time.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;

public class ShowGuideAction extends ServerActionDefinition
{  
  private String macroName;
  private Context invokerContext;

  public static class ShowGuideActionImpl extends ServerAction
  {    
    @Override
    public ActionResult execute(ServerActionInput params) 
    {
      
      ShowGuideAction def = (ShowGuideAction) getActionDefinition();
      // A missing invoker context is passed on as a null path instead of being dereferenced.
      String invokerContextName = def.invokerContext == null ? null : def.invokerContext.getPath();
      getProcessor().showGuide(def.getDescription(), invokerContextName, def.macroName);
      
      return null;
    }
  }

  public ShowGuideAction(String name, String description, Context invokerContext, String macroName)
  {
    // The implementation class is registered here, so execute can cast getActionDefinition() back
    // to this type to read its private fields.
    super(name, description, ShowGuideActionImpl.class);
    this.setIcon("cm_guide");
    this.setIndex(-400);
    
    this.invokerContext = invokerContext;
    this.macroName = macroName;
  }
}
