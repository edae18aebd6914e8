/*
 * Holds a group's settings as a bean whose fields mirror a one-table format: name, description,
 * auto-replication, member hiding, member count display, and the dynamic-grouping validity
 * expression and listeners. The static block builds that format with labels, help texts,
 * validators and editor options, and binds one reference to the autoReplication field. The
 * validity expression is parsed lazily into an Expression that is cached until the expression text
 * changes.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.List;

public class Group extends AggreGateBean {

    public static final String FIELD_NAME = "name";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_AUTO_REPLICATION = "autoReplication";
    public static final String FIELD_HIDE_MEMBERS = "hideMembers";
    public static final String FIELD_SHOW_MEMBER_COUNT = "showMemberCount";
    public static final String FIELD_VALIDITY_EXPRESSION = "validityExpression";
    public static final String FIELD_VALIDITY_LISTENERS = "validityListeners";

    public static final TableFormat FORMAT = new TableFormat(1, 1);

    static {
        FieldFormat ff;
        // The name field gets the length and syntax validators for names, and setHelp afterwards
        // sets the name-change warning as its help.
        ff = FieldFormat.create("<" + FIELD_NAME + "><S><H=" + Lsres.get().getString("grpHelpGroupName") + "><D=" + Lsres.get().getString("grpGroupName") + ">");
        ff.setHelp(Cres.get().getString("conNameChangeWarning"));
        ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
        ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
        FORMAT.addField(ff);
        // F=C is kept as given; the description gets the description length and syntax validators.
        ff = FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=C><H=" + Lsres.get().getString("grpHelpGroupDesc") + "><D=" + Lsres.get().getString("grpGroupDesc") + ">");
        ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
        ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
        FORMAT.addField(ff);
        FORMAT.addField(FieldFormat.create("<" + FIELD_AUTO_REPLICATION + "><B><H=" + Lsres.get().getString("grpHelpEnableAutoReplication") + "><D=" + Lsres.get().getString("grpEnableAutoReplication") + ">"));
        FORMAT.addField(FieldFormat.create("<" + FIELD_HIDE_MEMBERS + "><B><H=" + Lsres.get().getString("grpHelpHideMembers") + "><D=" + Lsres.get().getString("grpHideMembers") + ">"));
        // showMemberCount is the only boolean here given an explicit default in the format, which
        // is true.
        FORMAT.addField(FieldFormat.create("<" + FIELD_SHOW_MEMBER_COUNT + "><B><H=" + Lsres.get().getString("grpHelpShowMemberCount") + "><D=" + Lsres.get().getString("grpShowMemberCount") + ">").setDefault(true));
        // The validity expression field uses the expression editor (E=expression) and sits in the
        // dynamic grouping group (G=...), with extra references taken from InstallableContext for
        // the editor.
        ff = FieldFormat.create("<" + FIELD_VALIDITY_EXPRESSION + "><S><H=" + Lsres.get().getString("grpHelpValidityExpression") + "><D=" + Lsres.get().getString("conValidityExpression") + "><E=" + "expression" + "><G=" + Lsres.get().getString("grpDynamicGrouping") + ">");
        ff.setEditorOptions(StringFieldFormat.encodeExpressionEditorOptions(InstallableContext.createValidityExpressionAdditionalReferences()));
        FORMAT.addField(ff);
        ff = FieldFormat.create("<" + FIELD_VALIDITY_LISTENERS + "><T><H=" + Lsres.get().getString("grpHelpValidityListeners") + "><D=" + Lsres.get().getString("conValidityListeners") + "><G=" + Lsres.get().getString("grpDynamicGrouping") + ">");
        // The listeners field defaults to an empty table in ValidityListenerInfo's format.
        ff.setDefault(new SimpleDataTable(ValidityListenerInfo.FORMAT));
        FORMAT.addField(ff);
        // Binds the enabled state of the "replication$" reference to the autoReplication value,
        // using the same ref#enabled pattern GroupStatus uses to toggle its fields.
        String ref = "replication$#enabled";
        String exp = "{" + FIELD_AUTO_REPLICATION + "}";
        FORMAT.addBinding(ref, exp);
    }

    /**
     * These field names match the FORMAT field names above.
     */
    private String name;
    private String description;
    private boolean autoReplication;
    private boolean hideMembers;
    private boolean showMemberCount;
    private String validityExpression;
    private List<ValidityListenerInfo> validityListeners;
    /**
     * Parsed form of validityExpression; it is not a format field, and it is dropped whenever the
     * text is set again.
     */
    private Expression cachedValidityExpression;

    public Group() {
        super(FORMAT);
    }

    public Group(DataRecord data) {
        super(FORMAT, data);
    }

    /**
     * Only name, description and hideMembers are set; the other fields keep their defaults.
     */
    public Group(String name, String description, boolean hideMembers) {
        this();
        this.name = name;
        this.description = description;
        this.hideMembers = hideMembers;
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

    public boolean isAutoReplication() {
        return autoReplication;
    }

    public void setAutoReplication(boolean autoReplication) {
        this.autoReplication = autoReplication;
    }

    public boolean isHideMembers() {
        return hideMembers;
    }

    public void setShowMemberCount(boolean showMemberCount) {
        this.showMemberCount = showMemberCount;
    }

    public boolean isShowMemberCount() {
        return showMemberCount;
    }

    public void setHideMembers(boolean hideMembers) {
        this.hideMembers = hideMembers;
    }

    public String getValidityExpression() {
        return validityExpression;
    }

    public void setValidityExpression(String validityExpression) {
        this.validityExpression = validityExpression;
        // Clearing the cache makes the next getCachedValidityExpression call parse the new text
        // instead of returning the old Expression.
        cachedValidityExpression = null;
    }

    /**
     * Builds the Expression once from the current text and returns that same instance until
     * setValidityExpression resets it. For example, two calls in a row return one object; setting
     * new text then calling again returns a freshly parsed one.
     */
    public Expression getCachedValidityExpression() {
        if (cachedValidityExpression == null) {
            cachedValidityExpression = new Expression(validityExpression);
        }
        return cachedValidityExpression;
    }

    public List<ValidityListenerInfo> getValidityListeners() {
        return validityListeners;
    }

    public void setValidityListeners(List<ValidityListenerInfo> validityListeners) {
        this.validityListeners = validityListeners;
    }

    /**
     * Appends to the existing list in place, so the list must already be set; a null list raises
     * NullPointerException.
     */
    public void addValidityListener(ValidityListenerInfo validityListener) {
        validityListeners.add(validityListener);
    }
}
