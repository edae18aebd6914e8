/*
 * Defines a department node in the cardholders context tree. It is an editable child context whose
 * single info record holds a name and a description, and it owns one cardholders child. The static
 * block builds the shared record format once, when the class loads. setupMyself registers that
 * format with configure, delete, replicate and help actions, and setupChildren attaches the child.
 * Each override calls its superclass version first, so the base setup runs before these additions.
 */
package com.renretec.linkserver.plugin.context.cardholders;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.context.EditableChildContext;

public class DepartmentContext extends EditableChildContext
{
    public static final String CTX_DEPARTMENT = "department";

    public static final String CONTEXT_TYPE = DepartmentContext.class.getSimpleName();

    public static final String VF_DEPARTMENT_NAME = "name";
    public static final String VF_DEPARTMENT_DESCRIPTION = "description";
    /**
     * Filled by the static block below and shared by all department instances, so a change to it
     * affects every department; both of its fields are non-nullable and marked not replicated.
     */
    public static TableFormat VFT_DEPARTMENT = new TableFormat(1, 1);    
    
    static
    {
        FieldFormat nf = FieldFormat.create(VF_DEPARTMENT_NAME, 'S');
        nf.setDescription(Cres.get().getString("name"));
        nf.setNullable(false);
        nf.setNotReplicated(true);
        nf.setHelp(Cres.get().getString("conNameChangeWarning"));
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
    
    public DepartmentContext(String name)
    {
        super(name, true);
    }
    
    @Override
    public void setupMyself() throws ContextException
    {
        super.setupMyself();
        
        addChildInfoVariable(VFT_DEPARTMENT, false);
        addConfigureAction(true);
        addDeleteAction();
        // Replication is offered with this context's own type as the only entry in the type array.
        addReplicateAction(false, new String[] {getType()});
        
        setIconId("st_department");
        addHelpAction("ta_conref_department");
        setDynamic(true);
    }
    
    @Override
    public void setupChildren() throws ContextException
    {
        super.setupChildren();
        
        // A new CardholdersContext is created for each department, so no child object is shared
        // between departments.
        addChild(new CardholdersContext());
        addVisibleChild("cardholders", false);
    }
}
