/*
 * Context for one division, built by DivisionsContext.buildChild, with the same
 * name-and-description record format and the same actions as DepartmentContext. Its setupChildren
 * adds both a departments container and a cardholders container, so cardholders can sit directly
 * in a division or in any of its departments.
 */
package com.renretec.linkserver.plugin.context.cardholders;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.context.EditableChildContext;

public class DivisionContext extends EditableChildContext {
  public static final String CTX_DIVISION = "division";
  
  /**
   * Simple class name, DivisionContext.
   */
  public static final String CONTEXT_TYPE = DivisionContext.class.getSimpleName();
  
  public static TableFormat VFT_DIVISION = new TableFormat(1,1);
  
  public static final String VF_DIVISION_NAME = "name";

  public static final String VF_DIVISION_DESCRIPTION = "description";

  
  public DivisionContext(String name) {
    super(name, true);
  }
  
  static {
    FieldFormat nf = FieldFormat.create(VF_DIVISION_NAME, 'S');

    nf.setDescription(Cres.get().getString("name"));
    nf.setNullable(false);
    nf.setNotReplicated(true);
    
    nf.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    nf.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    
    VFT_DIVISION.addField(nf);
    
    FieldFormat df = FieldFormat.create(VF_DIVISION_DESCRIPTION, 'S');

    df.setDescription(Cres.get().getString("description"));
    
    df.addValidator(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    df.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    
    df.setNotReplicated(true);
    df.setNullable(false);
    
    VFT_DIVISION.addField(df);    
  }
  
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    addChildInfoVariable(VFT_DIVISION, false);
    
    addConfigureAction(true);
    addDeleteAction();
    addReplicateAction(false, new String[] { getType() });
    setIconId("st_subdivision");
    addHelpAction("ta_conref_division");
    
    setDynamic(true);
  }

  public void setupChildren() throws ContextException{
    super.setupChildren();
    
    // Each division owns a separate DepartmentsContext, whose children are DepartmentContext
    // instances that each hold their own cardholders.
    addChild(new DepartmentsContext());
    addVisibleChild(DepartmentsContext.CTX_DEPARTMENTS, false);

    // As with departments, this container's parent has a non-empty name, so CardholdersContext
    // adds no configure action here.
    addChild(new CardholdersContext());
    addVisibleChild(CardholdersContext.CTX_CARDHOLDERS, false);
  }  
  
}
