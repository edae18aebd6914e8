/*
 * Container context that holds cardholder contexts, creating each child as a CardholderContext
 * whose records follow Cardholder.FORMAT. Instances are added at the server root by
 * CardholdersContextPlugin and under every DivisionContext and DepartmentContext, and setupMyself
 * adds the configure action only in the root case.
 */
package com.renretec.linkserver.plugin.context.cardholders;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.action.EditPropertiesAction;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;

public class CardholdersContext extends EditableChildrenContext {
  
  public static final String CTX_CARDHOLDERS = "cardholders";
  
  public CardholdersContext() {
    super(CTX_CARDHOLDERS, Lres.get().getString("chCardholder"), CardholderContext.class, Cardholder.FORMAT);
    setDescription(Lres.get().getString("chCardholders"));
  }

  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
  {
    // The readOnly flag and type are ignored; every child is a plain CardholderContext named
    // cname.
    return new CardholderContext(cname);
  }
  
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    // Configure action only for the top-level cardholders context
    if (getParent().getName().equals("")) {
      String description = Cres.get().getString("configure");
      String header = Cres.get().getString("configuration");
      EditPropertiesAction configureOp = new EditPropertiesAction("configure", header, description, this, "default");
      configureOp.setIcon("cm_properties");
      configureOp.setPermissions(ServerPermissionChecker.getManagerPermissions());
      addActionDefinition(configureOp);
    }

    addCreateAction(true);
    setIconId("st_employees");
    addHelpAction("ta_conref_cardholders");
  }
  
}
