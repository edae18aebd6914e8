/*
 * Container for division contexts that mirrors DepartmentsContext: children are built as
 * DivisionContext with the division table format, concurrent child handling is disabled, and setup
 * adds create and help actions.
 */
package com.renretec.linkserver.plugin.context.cardholders;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;

public class DivisionsContext extends EditableChildrenContext {
  public static final String CTX_DIVISIONS = "divisions";
  
  public DivisionsContext() {
    super( CTX_DIVISIONS, Lres.get().getString("chDivision"), DivisionContext.class, DivisionContext.VFT_DIVISION);
    setDescription( Lres.get().getString("chDivisions"));
    
    setChildrenConcurrencyEnabled(false);
  }

  public void setupMyself() throws ContextException {
    super.setupMyself();
    
    addCreateAction(false);
    setIconId("st_subdivisions");
    addHelpAction("ta_conref_divisions");
  }

  
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException {
    // All children are DivisionContext instances regardless of readOnly or type.
    return new DivisionContext(cname);
  }
}
