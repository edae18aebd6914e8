/*
 * Defines the container context that holds compliance policies as editable children, each built as
 * a CompliancePolicyContext whose properties follow CompliancePolicy.FORMAT. Setup first runs the
 * base setup, then adds the container's actions, grouping, icon and help.
 */
package com.renretec.linkserver.plugin.context.compliancepolicies;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;

public class CompliancePoliciesContext extends EditableChildrenContext
{
  public CompliancePoliciesContext()
  {
    super("compliance_policies", Lres.get().getString("compliancePolicy"), CompliancePolicyContext.class, CompliancePolicy.FORMAT);
    setDescription(Lres.get().getString("compliancePolicies"));
  }
  
  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
  {
    // The child depends only on its name. readOnly and type are ignored, so every child is a
    // CompliancePolicyContext.
    return new CompliancePolicyContext(cname);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    // The configure action over the "default" group is added only when the parent's name is empty,
    // and only managers may run it.
    if (getParent().getName().equals(""))
    {
      String description = Cres.get().getString("configure");
      String header = Cres.get().getString("configuration");
      EditPropertiesAction configureOp = new EditPropertiesAction("configure", header, description, this, "default");
      configureOp.setIconId("cm_properties");
      configureOp.setPermissions(ServerPermissionChecker.getManagerPermissions());
      addActionDefinition(configureOp);
    }
    
    addCreateAction(true);
    allowGrouping(Lres.get().getString("compliancePolicyGroups"));
    setIconId("st_compliance_policies");
    addHelpAction("nm_compliance_policies");
  }  
}
