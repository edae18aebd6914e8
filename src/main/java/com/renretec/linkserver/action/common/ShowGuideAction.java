/*
 * Defines a server action that asks the client processor to show a guide, passing the action
 * description, the invoker context path and a macro name. The definition holds the configuration,
 * and the nested implementation reads it back at execution time by casting its action definition.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;

public class ShowGuideAction extends ServerActionDefinition
{
  private final String macroName;

  private final Context invokerContext;

  public ShowGuideAction(String name, String description, Context invokerContext, String macroName) 
  {
    // The implementation class is handed to the base definition; because execute() casts
    // getActionDefinition() to ShowGuideAction, that class only works when attached to this
    // definition type.
    super(name, description, ShowGuideActionImpl.class);
    setIconId("cm_guide");
    setIndex(-400);
    
    this.invokerContext = invokerContext;
    this.macroName = macroName;
  }
  
  public static class ShowGuideActionImpl extends ServerAction
  {
    @Override
    public ActionResult execute(ServerActionInput parameters) {
      ShowGuideAction def = (ShowGuideAction) getActionDefinition();

      // With no invoker context, null is passed on as the context name rather than failing.
      String invokerContextName = def.invokerContext == null ? null : def.invokerContext.getPath();

      getProcessor().showGuide(def.getDescription(), invokerContextName, def.macroName);
      
      return null;
    }
  }
}
