/*
 * A bean describing one report, together with the table format used to edit and convert it. A
 * static block builds the format field by field, attaching validators, defaults, selection values
 * and editor options, then adds bindings that hide some fields depending on the values of others.
 * The field name constants equal the bean's property names. The no-argument and name/description
 * constructors apply the shared format, while the third builds from a ready data record.
 */
package com.renretec.linkserver.report;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.util.ParameterizerUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.List;

public class Report extends AggreGateBean {

    /**
     * These are the selection values 0 and 1 offered for the type field, and TYPE_ABSOLUTE is the
     * value the hiding bindings test for.
     */
    public static final int TYPE_RELATIVE = 0;
    public static final int TYPE_ABSOLUTE = 1;

    static final String FIELD_NAME = "name";
    static final String FIELD_DESCRIPTION = "description";
    static final String FIELD_PARAMETERIZED = "parameterized";
    static final String FIELD_EXPRESSION = "expression";
    static final String FIELD_PARAMETERIZER = "parameterizer";
    static final String FIELD_TEMPLATE = "template";
    static final String FIELD_TYPE = "type";
    static final String FIELD_VALIDITY_EXPRESSION = "validityExpression";
    static final String FIELD_VALIDITY_LISTENERS = "validityListeners";
    static final String FIELD_DEFAULT_CONTEXT = "defaultContext";
    static final String FIELD_RESOURCE_BUNDLE = "resourceBundle";
    /**
     * Default parameterizer source for new reports, built from an example format with one string
     * and one integer parameter and an example expression that uses both.
     */
    public static String PARAMETERIZER_SOURCE;

    static {
        // Static initializers run in textual order, so this value is ready before the format block
        // below assigns it as a default.
        String format = "<<string><S><D=String Parameter>> <<integer><I><D=Integer Parameter>>";
        String expression = "{context:function(\"{string}\", \"{integer}\")} + \"test\"";

        PARAMETERIZER_SOURCE = ParameterizerUtils.createSourceData(format, expression);
    }
    
    /**
     * Shared by instances built through the no-argument and name/description constructors; it is
     * mutable and filled in by the static block below.
     */
    public static TableFormat FORMAT = new TableFormat(1, 1);

    static {
        // Name and description each get a length validator and a syntax validator.
        FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><F=C><D=" + Cres.get().getString("name") + ">");

        ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
        ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);

        FORMAT.addField(ff);

        ff = FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=C><D=" + Cres.get().getString("description") + ">");

        ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
        ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);

        FORMAT.addField(ff);

        ff = FieldFormat.create("<" + FIELD_PARAMETERIZED + "><B><D=" + Cres.get().getString("parameterizerParameterized") + ">");

        FORMAT.addField(ff);

        ff = FieldFormat.create("<" + FIELD_EXPRESSION + "><S><D=" + Lsres.get().getString("rptSourceDataExpression") + "><E=" + "expression" + ">");

        FORMAT.addField(ff);

        ff = FieldFormat.create("<" + FIELD_PARAMETERIZER + "><S><D=" + Cres.get().getString("parameterizerSource") + "><E=" + "text" + "><O=" + "xml" + ">");
        // A new report starts with the example parameterizer as its default source.
        ff.setDefault(PARAMETERIZER_SOURCE);
        
        FORMAT.addField(ff);

        FORMAT.addField(FieldFormat.create("<" + FIELD_TEMPLATE + "><S><F=H><D=" + Lsres.get().getString("rptReportTemplate") + "><E=" + "text" + "><O=" + "xml" + ">"));

        // Offers exactly two choices, matching TYPE_RELATIVE and TYPE_ABSOLUTE.
        ff = FieldFormat.create("<" + FIELD_TYPE + "><I><A=1><D=" + Cres.get().getString("type") + ">");

        ff.addSelectionValue(0, Cres.get().getString("relative"));
        ff.addSelectionValue(1, Cres.get().getString("absolute"));

        FORMAT.addField(ff);

        ff = FieldFormat.create("<" + FIELD_VALIDITY_EXPRESSION + "><S><D=" + Lsres.get().getString("conValidityExpression") + "><E=" + "expression" + ">");

        // The validity expression editor is given the extra references supplied by
        // InstallableContext.
        ff.setEditorOptions(StringFieldFormat.encodeExpressionEditorOptions(InstallableContext.createValidityExpressionAdditionalReferences()));

        FORMAT.addField(ff);

        ff = FieldFormat.create("<" + FIELD_VALIDITY_LISTENERS + "><T><D=" + Lsres.get().getString("conValidityListeners") + ">");
        // Defaults to a new table in ValidityListenerInfo's format.
        ff.setDefault(new DataTable(ValidityListenerInfo.FORMAT));

        FORMAT.addField(ff);

        FORMAT.addField(FieldFormat.create("<" + FIELD_DEFAULT_CONTEXT + "><S><F=N><D=" + Cres.get().getString("conDefaultContext") + "><E=" + "context" + ">"));

        ff = FieldFormat.create("<" + FIELD_RESOURCE_BUNDLE + "><S><F=NRH>");
        FORMAT.addField(ff);

        // Exactly one of expression and parameterizer is visible: the expression is hidden when
        // parameterized is true, the parameterizer when it is false.
        FORMAT.addBinding(FIELD_EXPRESSION + "#" + "hidden", "{" + FIELD_PARAMETERIZED + "}");
        FORMAT.addBinding(FIELD_PARAMETERIZER + "#" + "hidden", "!{" + FIELD_PARAMETERIZED + "}");
        // With TYPE_ABSOLUTE this binding reads {type} == 1; it and the two below hide the
        // validity expression, the validity listeners and the default context for absolute
        // reports.
        FORMAT.addBinding(FIELD_VALIDITY_EXPRESSION + "#" + "hidden", "{" + FIELD_TYPE + "} == " + TYPE_ABSOLUTE);
        FORMAT.addBinding(FIELD_VALIDITY_LISTENERS + "#" + "hidden", "{" + FIELD_TYPE + "} == " + TYPE_ABSOLUTE);
        FORMAT.addBinding(FIELD_DEFAULT_CONTEXT + "#" + "hidden", "{" + FIELD_TYPE + "} == " + TYPE_ABSOLUTE);
    }

    private String name;
    private String description;
    private boolean parameterized;
    private String expression;
    private String parameterizer;
    private String template;
    private int type;
    private String validityExpression;
    private List<ValidityListenerInfo> validityListeners;
    private String defaultContext;
    private String resourceBundle;

    /**
     * Applies the shared FORMAT to the bean.
     */
    public Report() {
        super(FORMAT);
    }

    public Report(DataRecord data) {
        super(data);
    }

    /**
     * Delegates to the no-argument constructor first, so the format is in place before the name
     * and description are stored.
     */
    public Report(String name, String description) {
        this();

        this.name = name;
        this.description = description;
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

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public boolean isParameterized() {
        return parameterized;
    }

    public void setParameterized(boolean parameterized) {
        this.parameterized = parameterized;
    }

    public String getParameterizer() {
        return parameterizer;
    }

    public void setParameterizer(String parameterizer) {
        this.parameterizer = parameterizer;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValidityExpression() {
        return validityExpression;
    }

    public void setValidityExpression(String validityExpression) {
        this.validityExpression = validityExpression;
    }

    public List<ValidityListenerInfo> getValidityListeners() {
        return validityListeners;
    }

    public void setValidityListeners(List<ValidityListenerInfo> validityListeners) {
        this.validityListeners = validityListeners;
    }

    /**
     * Appends to the list object last passed to setValidityListeners, since the setter stores that
     * reference without copying it.
     */
    public void addValidityListener(ValidityListenerInfo validityListener) {
        validityListeners.add(validityListener);
    }

    public String getDefaultContext() {
        return defaultContext;
    }

    public void setDefaultContext(String defaultContext) {
        this.defaultContext = defaultContext;
    }

    public String getResourceBundle() {
        return resourceBundle;
    }

    public void setResourceBundle(String resourceBundle) {
        this.resourceBundle = resourceBundle;
    }
}
