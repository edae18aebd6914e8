/*
 * Context for one department. Its record follows a static two-field format of name and
 * description, both non-nullable and checked by the shared name and description validators.
 * setupMyself exposes that record as the child info variable and adds configure, delete, replicate
 * and help actions, and setupChildren gives each department its own nested cardholders container.
 * Instances are created by DepartmentsContext.buildChild.
 */
package com.renretec.linkserver.plugin.context.cardholders;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.context.EditableChildContext;

public class DepartmentContext extends EditableChildContext {
  public static final String CTX_DEPARTMENT = "department";
  
  /**
   * Simple class name, DepartmentContext.
   */
  public static final String CONTEXT_TYPE = DepartmentContext.class.getSimpleName();
  
  public static TableFormat VFT_DEPARTMENT = new TableFormat(1,1);
  
  public static final String VF_DEPARTMENT_NAME = "name";

  public static final String VF_DEPARTMENT_DESCRIPTION = "description";
  
  public DepartmentContext(String name) {
    super(name, true);
  }
  
  static {
    FieldFormat nf = FieldFormat.create(VF_DEPARTMENT_NAME, 'S');

    nf.setDescription(Cres.get().getString("name"));
    nf.setNullable(false);
    nf.setNotReplicated(true);
    
    nf.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    nf.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    
    VFT_DEPARTMENT.addField(nf);
    
    FieldFormat df = FieldFormat.create(VF_DEPARTMENT_DESCRIPTION, 'S');

    df.setDescription(Cres.get().getString("description"));
    
    df.addValidator(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    df.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    
    df.setNullable(false);

    df.setNotReplicated(true);
    
    VFT_DEPARTMENT.addField(df);    
  }
  
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    addChildInfoVariable(VFT_DEPARTMENT, false);
    
    addConfigureAction(true);
    addDeleteAction();
    addReplicateAction(false, new String[] { getType() });
    setIconId("st_department");
    addHelpAction("ta_conref_department");
    
    setDynamic(true);
  }

  public void setupChildren() throws ContextException {
    super.setupChildren();

    // This nested CardholdersContext has a parent with a non-empty name, so it gets no configure
    // action of its own.
    addChild(new CardholdersContext());
    addVisibleChild(CardholdersContext.CTX_CARDHOLDERS, false);
  }
  
}
