/*
 * Defines a division node in the cardholders context tree. It is an editable child context whose
 * info record holds a name and a description, with a departments child and a cardholders child
 * below it. The static block builds the record format at class load, and setupMyself registers it
 * with configure, delete, replicate and help actions. setupChildren adds the two children, each
 * followed by its visibility call. Both overrides run the superclass setup first.
 */
package com.renretec.linkserver.plugin.context.cardholders;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.context.EditableChildContext;

public class DivisionContext extends EditableChildContext
{
    public static final String CTX_DIVISION = "division";

    public static final String CONTEXT_TYPE = DivisionContext.class.getSimpleName();
    
    public static final String VF_DIVISION_NAME = "name";
    public static final String VF_DIVISION_DESCRIPTION = "description";
    /**
     * Static and shared across all divisions; its name field carries length and syntax validators
     * plus help text fetched from Cres by key, and both fields are non-nullable.
     */
    public static TableFormat VFT_DIVISION = new TableFormat(1, 1);    

    static
    {
        FieldFormat nf = FieldFormat.create(VF_DIVISION_NAME, 'S');
        nf.setDescription(Cres.get().getString("name"));
        nf.setNullable(false);
        nf.setNotReplicated(true);
        nf.setHelp(Cres.get().getString("conNameChangeWarning"));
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

    public DivisionContext(String name)
    {
        super(name, true);
    }

    @Override
    public void setupMyself() throws ContextException
    {
        super.setupMyself();
        
        addChildInfoVariable(VFT_DIVISION, false);
        addConfigureAction(true);
        addDeleteAction();
        addReplicateAction(false, new String[] {getType()});
        
        setIconId("st_subdivision");
        addHelpAction("ta_conref_division");
        setDynamic(true);
    }
    
    @Override
    public void setupChildren() throws ContextException
    {
        super.setupChildren();
        
        // Departments are added and made visible before cardholders, and each division gets fresh
        // instances of both children.
        addChild(new DepartmentsContext());
        addVisibleChild("departments", false);
        
        addChild(new CardholdersContext());
        addVisibleChild("cardholders", false);
    }
}
