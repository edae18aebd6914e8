/*
 * Defines a server action, bound to one common data context, that creates common tables from
 * variables the user picks. Its implementation asks the processor for drag-and-drop source
 * contexts; a source that is itself a common table contributes its value variable, while for any
 * other source the user chooses a variable. Each choice is passed with the source path to the
 * bound context's createFromVariable function.
 */
package com.renretec.linkserver.cdata;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionHelper;

import java.util.List;

public class CreateCommonTableAction extends ServerActionDefinition
{
  
  /**
   * Set once in the constructor and reached by the implementation through a cast of its action
   * definition.
   */
  private final CommonDataContext commonDataContext;
  
  public static class CreateCommonTableActionImpl extends ServerAction
  {
    
    @Override
    public ActionResult execute(final ServerActionInput parameters) throws ContextException
    {
      CreateCommonTableAction def = (CreateCommonTableAction) getActionDefinition();
      
      // Exactly one input record is required; any other count returns null without doing anything.
      if (parameters.getData().getRecordCount() != 1)
      {
        return null;
      }
      getDefiningContext();
      List<ServerContext> fromContexts = getProcessor().fetchDnDSourceContexts(Cres.get().getString("conSelectSource"), getActionDefinition(), parameters, getCallerController());
      for (ServerContext fromContext : fromContexts)
      {
        // Null entries in the source list are skipped.
        if (fromContext == null)
        {
          continue;
        }
        if (fromContext instanceof CommonTableContext)
        {
          def.commonDataContext.callFunction("createFromVariable", getCallerController(), new Object[] { fromContext.getPath(), "value" });
        }
        else
        {
          VariableDefinition vd = ServerActionHelper.selectVariable(def.getDescription(), fromContext, getProcessor(), getCallerController(), "st_commondatatable", "ls_conref_common_data_a_create_from_variable");
          // A cancelled variable selection skips that source and goes on with the next.
          if (vd == null)
          {
            continue;
          }
          def.commonDataContext.callFunction("createFromVariable", getCallerController(), new Object[] { fromContext.getPath(), vd.getName() });
        }
      }
      return null;
    }
  }
  
  public CreateCommonTableAction(final String name, final String description, final CommonDataContext commonDataContext)
  {
    super(name, CreateCommonTableActionImpl.class);
    // Rejected at construction because execute calls functions on this context without a null
    // check.
    if (commonDataContext == null)
    {
      throw new IllegalArgumentException("commonDataContext is null");
    }
    setDescription(description);
    this.commonDataContext = commonDataContext;
  }
  
}
