/*
 * Builds one organization node. A static table format holds a name field and a description field.
 * Both are non-nullable strings, not replicated, and checked by length and syntax validators. That
 * format serves as the node's child info variable. setupMyself adds configure, delete, replicate
 * and help actions, and setupChildren attaches the divisions and cardholders containers.
 */
package com.renretec.linkserver.plugin.context.cardholders;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.context.EditableChildContext;

/**
 * Context for organization. A top-level element of cardholder database. Divisions and cardholders hang from
 * organizations
 */
public class OrganizationContext extends EditableChildContext
{
  public static final String CTX_ORGANIZATION = "organization";
  
  public static final String CONTEXT_TYPE = OrganizationContext.class.getSimpleName();
  
  public static final String VF_ORGANIZATION_NAME = "name";
  public static final String VF_ORGANIZATION_DESCRIPTION = "description";
  
  /**
   * Filled by the static block below, which runs when the class is initialised and therefore
   * before OrganizationsContext's constructor can read this field.
   */
  public static TableFormat VFT_ORGANIZATION = new TableFormat(1, 1);
  static
  {
    FieldFormat nf = FieldFormat.create(VF_ORGANIZATION_NAME, 'S');
    nf.setDescription(Cres.get().getString(VF_ORGANIZATION_NAME));
    nf.setNullable(false);
    nf.setNotReplicated(true);
    nf.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    nf.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    VFT_ORGANIZATION.addField(nf);
    
    FieldFormat df = FieldFormat.create(VF_ORGANIZATION_DESCRIPTION, 'S');
    df.setDescription(Cres.get().getString(VF_ORGANIZATION_DESCRIPTION));
    df.setNullable(false);
    df.addValidator(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    df.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    df.setNotReplicated(true);
    VFT_ORGANIZATION.addField(df);
  }
  
  public OrganizationContext(String name)
  {
    super(name, true);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    // Base setup runs first, and the info variable and actions are added on top of it.
    super.setupMyself();
    addChildInfoVariable(VFT_ORGANIZATION, false);
    addConfigureAction(true);
    addDeleteAction();
    addReplicateAction(false, new String[]{getType()});
    setIconId("st_organization");
    addHelpAction("ta_conref_organization");
    setDynamic(true);
  }
  
  @Override
  public void setupChildren() throws ContextException
  {
    super.setupChildren();
    // Each container is added as a child before addVisibleChild is called for the name "divisions"
    // or "cardholders".
    addChild(new DivisionsContext());
    addVisibleChild("divisions", false);
    addChild(new CardholdersContext());
    addVisibleChild("cardholders", false);
  }
}
