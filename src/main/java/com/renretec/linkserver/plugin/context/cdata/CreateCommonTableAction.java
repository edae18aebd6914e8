/*
 * Defines a server action that builds common tables from the variables of drag-and-drop source
 * contexts. The definition holds the CommonDataContext that creates the tables, and the nested
 * implementation reaches it by casting its own definition back to this class. For each source, the
 * implementation calls that context's "createFromVariable" function with the source path and a
 * variable name. A common table source always uses its "value" variable. Any other source asks the
 * caller to pick a variable first.
 */
package com.renretec.linkserver.plugin.context.cdata;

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
  private final CommonDataContext commonDataContext;

  public CreateCommonTableAction(String name, String description, CommonDataContext commonDataContext)
  {
    super(name, CreateCommonTableActionImpl.class);

    // Checked here because the implementation dereferences commonDataContext for every source
    // context it handles.
    if (commonDataContext == null)
    {
      throw new IllegalArgumentException("commonDataContext is null");
    }

    setDescription(description);
    this.commonDataContext = commonDataContext;
  }

  public static class CreateCommonTableActionImpl extends ServerAction
  {

    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      // The cast holds because the constructor registers CreateCommonTableActionImpl as the
      // implementation of this definition.
      CreateCommonTableAction def = (CreateCommonTableAction) getActionDefinition();
      List<ServerContext> fromContexts = getProcessor().fetchDnDSourceContexts(Cres.get().getString("conSelectSource"), getActionDefinition(), parameters, getCallerController());
      for (ServerContext fromContext : fromContexts)
      {
        if (fromContext == null)
          continue;

        // A common table already keeps its data in "value", so no variable selection dialog is
        // shown for it.
        if (fromContext instanceof CommonTableContext)
        {
          def.commonDataContext.callFunction("createFromVariable", getCallerController(), fromContext.getPath(), "value");
          continue;
        }

        VariableDefinition vd = ServerActionHelper.selectVariable(
            def.getDescription(),
            fromContext,
            getProcessor(),
            getCallerController(),
            "st_commondatatable",
            "ls_conref_common_data_a_create_from_variable");

        // Null means no variable was picked for this source, so it is skipped and the loop moves
        // to the next source.
        if (vd == null)
          continue;

        def.commonDataContext.callFunction("createFromVariable", getCallerController(), fromContext.getPath(), vd.getName());
      }
      // Returns no action result, including when every source was skipped.
      return null;
    }
  }
}
