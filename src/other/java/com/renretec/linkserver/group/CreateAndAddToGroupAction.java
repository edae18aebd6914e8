/*
 * Action definition whose implementation runs a container's "create" action and then adds the
 * created object to the group that defines the action. The result may arrive as a
 * CreateActionResult or as a CallFunctionResult, which is converted. A null at either stage ends
 * the action without touching the group.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionResult;
import com.renretec.linkserver.action.CreateAction;
import com.renretec.linkserver.action.CreateActionResult;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.context.BaseServerContext;

/**
 * Creates an object using the container's "create" action and adds it to current group
 * 
 * @see DefaultGroupContext
 */
public class CreateAndAddToGroupAction extends ServerActionDefinition 
{
  /**
   * The context whose "create" action is redirected to; the nested implementation reads it from
   * its definition.
   */
  private BaseServerContext container;
  

  public static class CreateAndAddToGroupActionImpl extends ServerAction
  {

    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      DefaultGroupContext defaultGroupContext = (DefaultGroupContext)getDefiningContext();
      CreateAndAddToGroupAction def = (CreateAndAddToGroupAction)getActionDefinition();
      
      // A null result means the create step produced nothing, and the group stays unchanged.
      ActionResult result = redirect(def.container, def.container.getActionDefinition("create"), parameters);
      
      if (result == null)
        return null;
      
      // Any result that is not a CreateActionResult is cast to CallFunctionResult and converted
      // against the same container.
      CreateActionResult car = result instanceof CreateActionResult ?
        (CreateActionResult)result :
        CreateAction.convertCallFunctionResultToCreateActionResult(def.container, (CallFunctionResult)result, getCallerController());
      
      if(car == null) return null;
        
      // Membership is recorded by the created context's path.
      GroupManager.get().addMember(defaultGroupContext, car.getCreatedContext().getPath());
      
      return null;
    }
  }
  
  /**
   * Create an action definition 
   * @param container context whose "create" action is used to create the object
   */
  public CreateAndAddToGroupAction(BaseServerContext container)
  {
    super("create", Lsres.get().getString("grpCreateInGroup"), CreateAndAddToGroupActionImpl.class);
    
    setIcon("cm_create");
    
    this.container = container;
  }
  

  /**
   * The slave runs only when the master produced a non-null result.
   */
  public boolean shouldRunSlave(ActionResult masterResult)
  {
    if (masterResult != null)
      return true;
    
    return false;
  }

}
