/*
 * Defines the "organizations" container context, whose children are organization contexts that
 * share the organization name and description table format. When set up, it adds a create action,
 * an icon and a help link. Concurrent handling of its children is turned off.
 */
package com.renretec.linkserver.plugin.context.cardholders;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;

public class OrganizationsContext extends EditableChildrenContext
{
  public static final String CTX_ORGANIZATIONS = "organizations";
  
  public OrganizationsContext()
  {
    super(CTX_ORGANIZATIONS, Lres.get().getString("chOrganization"), OrganizationContext.class,
        OrganizationContext.VFT_ORGANIZATION);
    setDescription(Lres.get().getString("chOrganizations"));
    setChildrenConcurrencyEnabled(false);
  }
  
  /**
   * Every child is an OrganizationContext named cname; readOnly and type are not used.
   */
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
  {
    return new OrganizationContext(cname);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    addCreateAction(false);
    setIconId("st_organizations");
    addHelpAction("ta_conref_organizations");
  }
}
