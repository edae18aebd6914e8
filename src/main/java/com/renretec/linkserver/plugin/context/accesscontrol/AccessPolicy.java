/*
 * Bean for a policy's own info: name, description and default action. FORMAT defines one record
 * with these three fields. A bean can be built empty on FORMAT, from an existing record, or from
 * explicit values; AccessPoliciesContext uses the last form to build the default PERMIT policy.
 */
package com.renretec.linkserver.plugin.context.accesscontrol;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;

public class AccessPolicy extends AggreGateBean {
    public static String FIELD_NAME = "name";
    public static String FIELD_DESCRIPTION = "description";
    public static String FIELD_DEFAULT_ACTION = "defaultAction";

    /**
     * Shared by AccessPoliciesContext for new children and by AccessPolicyContext for its
     * child-info variable.
     */
    public static TableFormat FORMAT = new TableFormat(1, 1);

    static {
        FORMAT.setReorderable(true);
        // Name and description each carry length and syntax validators.
        FieldFormat name = FieldFormat.create("<" + FIELD_NAME + "><S><F=C><D=" + Cres.get().getString("name") + ">");
        name.setHelp(Cres.get().getString("conNameChangeWarning"));
        name.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
        name.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
        FORMAT.addField(name);
        FieldFormat description = FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=C><D=" + Cres.get().getString("description") + ">");
        description.addValidator(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
        description.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
        FORMAT.addField(description);
        // Offers only PERMIT and DENY as choices. A new policy defaults to DENY; the
        // accessAllAreas resource sets PERMIT explicitly.
        FieldFormat defaultActionF = FieldFormat.create("<" + FIELD_DEFAULT_ACTION + "><I><D=" + Lres.get().getString("defaultAction") + ">");
        defaultActionF.addSelectionValue(AccessControl.PERMIT, Lres.get().getString("permit"));
        defaultActionF.addSelectionValue(AccessControl.DENY, Lres.get().getString("deny"));
        defaultActionF.setDefault(AccessControl.DENY);
        FORMAT.addField(defaultActionF);
    }

    private String name;
    private String description;
    /**
     * Boxed, so it can be null when set through the three-argument constructor.
     */
    private Integer defaultAction;

    public AccessPolicy() {
        super(FORMAT);
    }

    public AccessPolicy(DataRecord data) {
        super(data);
    }

    /**
     * Calls this() first so the bean is bound to FORMAT before the fields are set.
     */
    public AccessPolicy(String name, String description, Integer defaultAction) {
        this();
        this.name = name;
        this.description = description;
        this.defaultAction = defaultAction;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getDefaultAction() {
        return defaultAction;
    }

    public void setDefaultAction(Integer defaultAction) {
        this.defaultAction = defaultAction;
    }
}
