/*
 * Container for the department contexts under a division: each child is built as a
 * DepartmentContext using the department table format, with concurrent child handling turned off
 * and a create action added during setup.
 */
package com.renretec.linkserver.plugin.context.cardholders;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;

public class DepartmentsContext extends EditableChildrenContext {
  public static final String CTX_DEPARTMENTS = "departments";
  
  public DepartmentsContext() {
    super( CTX_DEPARTMENTS, Lres.get().getString("chDepartment"), DepartmentContext.class, DepartmentContext.VFT_DEPARTMENT);
    setDescription( Lres.get().getString("chDepartments"));
    setChildrenConcurrencyEnabled(false);
  }


  public void setupMyself() throws ContextException {
    super.setupMyself();
    
    addCreateAction(false);
    setIconId("st_departments");
    addHelpAction("ta_conref_departments");
  }

  
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException {
    // readOnly and type are ignored; every child is a DepartmentContext named cname.
    return new DepartmentContext(cname);
  }
}
