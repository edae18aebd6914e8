/*
 * Defines an organization node, the level above divisions in the cardholders context tree. It is
 * an editable child context whose info record holds a name and a description, with a divisions
 * child and a cardholders child. The static block fills the record format once at class load, and
 * setupMyself registers that format with configure, delete, replicate and help actions.
 * setupChildren attaches the children. Both overrides call the superclass first, so base setup
 * precedes these additions.
 */
package com.renretec.linkserver.plugin.context.cardholders;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.context.EditableChildContext;

public class OrganizationContext extends EditableChildContext
{
    public static final String CTX_ORGANIZATION = "organization";

    public static final String CONTEXT_TYPE = OrganizationContext.class.getSimpleName();

    public static final String VF_ORGANIZATION_NAME = "name";
    public static final String VF_ORGANIZATION_DESCRIPTION = "description";
    /**
     * One format object shared by all organizations; the static block adds the name field, then
     * the description field, both non-nullable and marked not replicated.
     */
    public static TableFormat VFT_ORGANIZATION = new TableFormat(1, 1);    

    static
    {
        FieldFormat nf = FieldFormat.create(VF_ORGANIZATION_NAME, 'S');
        nf.setDescription(Cres.get().getString("name"));
        nf.setNullable(false);
        nf.setNotReplicated(true);
        nf.setHelp(Cres.get().getString("conNameChangeWarning"));
        nf.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
        nf.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
        VFT_ORGANIZATION.addField(nf);

        FieldFormat df = FieldFormat.create(VF_ORGANIZATION_DESCRIPTION, 'S');
        df.setDescription(Cres.get().getString("description"));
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
        super.setupMyself();
        
        addChildInfoVariable(VFT_ORGANIZATION, false);
        addConfigureAction(true);
        addDeleteAction();
        addReplicateAction(false, new String[] {getType()});
        
        setIconId("st_organization");
        addHelpAction("ta_conref_organization");
        setDynamic(true);
    }
    
    @Override
    public void setupChildren() throws ContextException
    {
        super.setupChildren();
        
        // Each organization gets its own new DivisionsContext and CardholdersContext, and each is
        // made visible under its name right after it is added.
        addChild(new DivisionsContext());
        addVisibleChild("divisions", false);
        
        addChild(new CardholdersContext());
        addVisibleChild("cardholders", false);
    }
}
