package com.renretec.linkserver.plugin.context.reports;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.ParameterizerUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.List;

/**
 * The type Report.
 */
public class Report extends AggreGateBean
{
  /**
   * Type relative.
   */
  public static final int TYPE_RELATIVE = 0;
  /**
   * Type absolute.
   */
  public static final int TYPE_ABSOLUTE = 1;
  /**
   * Field name name.
   */
  static final String FIELD_NAME = "name";
  /**
   * Field description description.
   */
  static final String FIELD_DESCRIPTION = "description";
  /**
   * Field parameterized parameterized.
   */
  static final String FIELD_PARAMETERIZED = "parameterized";
  /**
   * Field expression expression.
   */
  static final String FIELD_EXPRESSION = "expression";
  /**
   * Field parameterizer parameterizer.
   */
  static final String FIELD_PARAMETERIZER = "parameterizer";
  /**
   * Field template template.
   */
  static final String FIELD_TEMPLATE = "template";
  /**
   * Field type type.
   */
  static final String FIELD_TYPE = "type";
  /**
   * Field validity expression validity expression.
   */
  static final String FIELD_VALIDITY_EXPRESSION = "validityExpression";
  /**
   * Field validity listeners validity listeners.
   */
  static final String FIELD_VALIDITY_LISTENERS = "validityListeners";
  /**
   * Field default context default context.
   */
  static final String FIELD_DEFAULT_CONTEXT = "defaultContext";
  /**
   * Field resource bundle resource bundle.
   */
  static final String FIELD_RESOURCE_BUNDLE = "resourceBundle";
  /**
   * Field save history save history.
   */
  static final String FIELD_SAVE_HISTORY = "saveHistory";

  /**
   * Parameterizer source
   */
  public static String PARAMETERIZER_SOURCE;

  /**
   * Builds the default parameterizer source shown for new reports, with one string and one integer
   * parameter.
   */
  static
  {
    String format = "<<string><S><D=String Parameter>> " +
            "<<integer><I><D=Integer Parameter>>";

    String expression = "{context:function(\"{string}\", \"{integer}\")} + \"test\"";

    PARAMETERIZER_SOURCE = ParameterizerUtils.createSourceData(format, expression);
  }

  /**
   * Format of Report bean
   */
  public static TableFormat FORMAT = new TableFormat(1, 1);

  /**
   * Field order and bindings here define the report properties dialog used by the create and edit
   * actions.
   */
  static
  {
    // Report name
    FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><F=C><D=" + Cres.get().getString("name") + ">");
    ff.setHelp(Cres.get().getString("conNameChangeWarning"));
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);

    // Description
    ff = FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=C><D=" + Cres.get().getString("description") + ">");
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);

    // Parameterized flag
    ff = FieldFormat.create("<" + FIELD_PARAMETERIZED + "><B><D=" + Cres.get().getString("parameterizerParameterized") + ">");
    FORMAT.addField(ff);

    // Expression generating report's source data
    ff = FieldFormat.create("<" + FIELD_EXPRESSION + "><S><D=" + Lsres.get().getString("rptSourceDataExpression") + "><E=" + "expression" + ">");
    FORMAT.addField(ff);

    // Parameterizer source
    ff = FieldFormat.create("<" + FIELD_PARAMETERIZER + "><S><D=" + Cres.get().getString("parameterizerSource") + "><E=" + "text" + "><O=" + "xml" + ">");
    ff.setDefault(PARAMETERIZER_SOURCE);
    FORMAT.addField(ff);

    // Report template
    ff = FieldFormat.create("<" + FIELD_TEMPLATE + "><S><F=H><D=" + Lsres.get().getString("rptReportTemplate") + "><E=" + "text" + "><O=" + "xml" + ">");
    FORMAT.addField(ff);

    // Save history field
    ff = FieldFormat.create("<" + FIELD_SAVE_HISTORY + "><B><D=" + Lsres.get().getString("rptSaveHistory") + ">");
    FORMAT.addField(ff);

    // Type field
    ff = FieldFormat.create("<" + FIELD_TYPE + "><I><A=1><D=" + Cres.get().getString("type") + ">");
    ff.addSelectionValue(TYPE_RELATIVE, Cres.get().getString("relative"));
    ff.addSelectionValue(TYPE_ABSOLUTE, Cres.get().getString("absolute"));
    FORMAT.addField(ff);

    // Validity expression
    ff = FieldFormat.create("<" + FIELD_VALIDITY_EXPRESSION + "><S><D=" + Lsres.get().getString("conValidityExpression") + "><E=" + "expression" + ">");
    ff.setEditorOptions(StringFieldFormat.encodeExpressionEditorOptions(InstallableContext.createValidityExpressionAdditionalReferences()));
    FORMAT.addField(ff);

    // List of validity listeners
    ff = FieldFormat.create("<" + FIELD_VALIDITY_LISTENERS + "><T><D=" + Lsres.get().getString("conValidityListeners") + ">");
    ff.setDefault(new DataTable(ValidityListenerInfo.FORMAT));
    FORMAT.addField(ff);

    // Default context
    ff = FieldFormat.create("<" + FIELD_DEFAULT_CONTEXT + "><S><F=N><D=" + Cres.get().getString("conDefaultContext") + "><E=" + "context" + ">");
    FORMAT.addField(ff);

    // Resource bundle path
    ff = FieldFormat.create("<" + FIELD_RESOURCE_BUNDLE + "><S><F=NRH>");
    FORMAT.addField(ff);

    // Bindings
    String ref = FIELD_EXPRESSION + "#hidden";
    String exp = "{" + FIELD_PARAMETERIZED + "}";
    FORMAT.addBinding(ref, exp);

    ref = FIELD_PARAMETERIZER + "#hidden";
    exp = "!{" + FIELD_PARAMETERIZED + "}";
    FORMAT.addBinding(ref, exp);

    // Validity expression, validity listeners and default context are hidden for absolute reports,
    // i.e. they apply only to relative ones.
    ref = FIELD_VALIDITY_EXPRESSION + "#hidden";
    exp = "{" + FIELD_TYPE + "} == " + Report.TYPE_ABSOLUTE;
    FORMAT.addBinding(ref, exp);

    ref = FIELD_VALIDITY_LISTENERS + "#hidden";
    exp = "{" + FIELD_TYPE + "} == " + Report.TYPE_ABSOLUTE;
    FORMAT.addBinding(ref, exp);

    ref = FIELD_DEFAULT_CONTEXT + "#hidden";
    exp = "{" + FIELD_TYPE + "} == " + Report.TYPE_ABSOLUTE;
    FORMAT.addBinding(ref, exp);

    ref = Report.FIELD_EXPRESSION + "#options";
    // Expression editor resolves references against the current context for absolute reports and
    // against the chosen default context for relative ones.
    exp = "expressionEditorOptions({" + Report.FIELD_TYPE + "} == " + Report.TYPE_ABSOLUTE +" ? {.:} : {" + Report.FIELD_DEFAULT_CONTEXT + "})";
    FORMAT.addBinding(ref, exp);
  }

  /**
   * Report's name
   */
  private String name;
  /**
   * Report's description
   */
  private String description;
  /**
   * Report is parameterized
   */
  private boolean parameterized;
  /**
   * Expression generating report's source data
   */
  private String expression;
  /**
   * Report parameterization source
   */
  private String parameterizer;
  /**
   * Report template
   */
  private String template;
  /**
   * Save history
   */
  private boolean saveHistory;
  /**
   * Type of report
   */
  private int type;
  /**
   * Validity Expression
   */
  private String validityExpression;
  /**
   * List of validity listeners
   */
  private List<ValidityListenerInfo> validityListeners;
  /**
   * Default context
   */
  private String defaultContext;
  /**
   * Resource bundle path
   */
  private String resourceBundle;
  /**
   * Cached validity expression
   */
  private Expression cachedValidityExpression;

  /**
   * Instantiates a new Report.
   */
  public Report()
  {
    // All constructors bind the bean to the shared FORMAT so conversion to and from data tables
    // uses these fields.
    super(FORMAT);
  }

  /**
   * Instantiates a new Report.
   *
   * @param data the data
   */
  public Report(DataRecord data)
  {
    super(FORMAT, data);
  }

  /**
   * Instantiates a new Report.
   *
   * @param name        the name
   * @param description the description
   */
  public Report(String name, String description)
  {
    // Other fields keep their defaults; the template and expression are still unset.
    this();
    this.name = name;
    this.description = description;
  }

  /**
   * Gets name.
   *
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  /**
   * Sets name.
   *
   * @param name the name
   */
  public void setName(String name)
  {
    this.name = name;

  }

  /**
   * Gets description.
   *
   * @return the description
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * Sets description.
   *
   * @param description the description
   */
  public void setDescription(String description)
  {
    this.description = description;
  }


  /**
   * Gets expression.
   *
   * @return the expression
   */
  public String getExpression()
  {
    return expression;
  }

  /**
   * Sets expression.
   *
   * @param expression the expression
   */
  public void setExpression(String expression)
  {
    this.expression = expression;
  }

  /**
   * Is parameterized boolean.
   *
   * @return the boolean
   */
  public boolean isParameterized()
  {
    return parameterized;
  }

  /**
   * Sets parameterized.
   *
   * @param parameterized the parameterized
   */
  public void setParameterized(boolean parameterized)
  {
    this.parameterized = parameterized;
  }

  /**
   * Gets parameterizer.
   *
   * @return the parameterizer
   */
  public String getParameterizer()
  {
    return parameterizer;
  }

  /**
   * Sets parameterizer.
   *
   * @param parameterizer the parameterizer
   */
  public void setParameterizer(String parameterizer)
  {
    this.parameterizer = parameterizer;
  }

  /**
   * Gets template.
   *
   * @return the template
   */
  public String getTemplate()
  {
    return template;
  }

  /**
   * Sets template.
   *
   * @param template the template
   */
  public void setTemplate(String template)
  {
    this.template = template;
  }

  /**
   * Is save history.
   *
   * @return the boolean
   */
  public boolean isSaveHistory()
  {
    return saveHistory;
  }

  /**
   * Sets save history.
   *
   * @param saveHistory the save history
   */
  public void setSaveHistory(boolean saveHistory)
  {
    this.saveHistory = saveHistory;
  }

  /**
   * Gets type.
   *
   * @return the type
   */
  public int getType()
  {
    return type;
  }

  /**
   * Sets type.
   *
   * @param type the type
   */
  public void setType(int type)
  {
    this.type = type;
  }

  /**
   * Gets validity expression.
   *
   * @return the validity expression
   */
  public String getValidityExpression()
  {
    return validityExpression;
  }

  /**
   * Sets validity expression.
   *
   * @param validityExpression the validity expression
   */
  public void setValidityExpression(String validityExpression)
  {
    this.validityExpression = validityExpression;
    // Clearing the cache forces the next getCachedValidityExpression call to parse the new text.
    cachedValidityExpression = null;
  }

  /**
   * Gets cached validity expression.
   *
   * @return the cached validity expression
   */
  public Expression getCachedValidityExpression()
  {
    // Parsed lazily once and reused until the validity expression is replaced.
    if(cachedValidityExpression == null)
    {
      cachedValidityExpression = new Expression(validityExpression);
    }
    return cachedValidityExpression;
  }

  /**
   * Gets validity listeners.
   *
   * @return the validity listeners
   */
  public List<ValidityListenerInfo> getValidityListeners()
  {
    return validityListeners;
  }

  /**
   * Sets validity listeners.
   *
   * @param validityListeners the validity listeners
   */
  public void setValidityListeners(List<ValidityListenerInfo> validityListeners)
  {
    this.validityListeners = validityListeners;
  }

  /**
   * Add validity listener.
   *
   * @param validityListener the validity listener
   */
  public void addValidityListener(ValidityListenerInfo validityListener)
  {
    // Requires the listener list to have been set first; the field has no initial value in this
    // class.
    validityListeners.add(validityListener);
  }

  /**
   * Gets default context.
   *
   * @return the default context
   */
  public String getDefaultContext()
  {
    return defaultContext;
  }

  /**
   * Sets default context.
   *
   * @param defaultContext the default context
   */
  public void setDefaultContext(String defaultContext)
  {
    this.defaultContext = defaultContext;
  }

  /**
   * Gets resource bundle.
   *
   * @return the resource bundle
   */
  public String getResourceBundle()
  {
    return resourceBundle;
  }

  /**
   * Sets resource bundle.
   *
   * @param resourceBundle the resource bundle
   */
  public void setResourceBundle(String resourceBundle)
  {
    this.resourceBundle = resourceBundle;
  }

}
