/*
 * Represents one configured auto-run entry as a child context. Setup exposes the entry's
 * properties through a childInfo variable, adds configure, delete, launch and replicate actions,
 * and shows whether the entry is enabled as the context status. Because setVchildInfo refreshes
 * that status after each write, the status follows edits made through the properties variable.
 */
package com.renretec.linkserver.autorun;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.EditableChildContext;

/**
 * The {@code AutorunActionContext} represents auto-run action specified by the user.
 */
public class AutorunActionContext extends EditableChildContext
{
  public static final String A_LAUNCH = "launch";

  /**
   * Status codes passed to setStatus; enabled maps to 0 and disabled to 1.
   */
  private static final int STATUS_ENABLED = 0;
  private static final int STATUS_DISABLED = 1;

  public AutorunActionContext(String name)
  {
    super(name, true);
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();

    // Works on the format returned by clone() so that unhiding name and description does not touch
    // the shared AutorunAction.FORMAT.
    TableFormat format = AutorunAction.FORMAT.clone();
    format.getField(AutorunAction.FIELD_NAME).setHidden(false);
    format.getField(AutorunAction.FIELD_DESCRIPTION).setHidden(false);

    addChildInfoVariable(format, false, AutorunAction.class, "ls_autorun_properties");

    addConfigureAction(true);
    addDeleteAction();

    ServerActionDefinition launchAction = new ServerActionDefinition(A_LAUNCH, Lsres.get().getString("favLaunchAction"), LaunchAction.class);
    // The class name serves as the launch action's execution group, so all auto-run entries share
    // one group.
    launchAction.setExecutionGroup(getClass().getName());
    addActionDefinition(launchAction);

    addReplicateAction(false, getType());

    setIconId("st_autorun");
    addHelpAction("ls_conref_autorun");

    // Status must be enabled before the first updateStatus call, which reads the childInfo
    // variable set up above.
    enableStatus();
    updateStatus(getAutorunAction().isEnabled());
  }

  private void updateStatus(boolean enabled)
  {
    setStatus(enabled ? STATUS_ENABLED : STATUS_DISABLED, enabled ? Cres.get().getString("enabled") : Cres.get().getString("disabled"));
  }

  @Override
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    super.setVchildInfo(def, caller, request, value);
    // Runs after the superclass stores the new value, so the status reflects the enabled flag just
    // written.
    updateStatus(getAutorunAction().isEnabled());
  }

  public AutorunAction getAutorunAction()
  {
    // Reads childInfo as an AutorunAction using the context manager's caller controller instead of
    // the caller of the current request.
    return (AutorunAction) getVariableObject("childInfo", getContextManager().getCallerController());
  }

}
