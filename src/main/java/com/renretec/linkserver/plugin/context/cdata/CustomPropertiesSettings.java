/*
 * Bean for the settings that let a common table act as a custom property: an enabled flag, a
 * validity expression and a list of validity listeners. The static block builds the shared FORMAT
 * once, and the constructors pass it to AggreGateBean, so every instance maps to the same three
 * fields. Two bindings make the expression and listener fields editable only while "enabled" is
 * true. The parsed expression is cached and rebuilt lazily after the expression text changes.
 */
package com.renretec.linkserver.plugin.context.cdata;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.List;

public class CustomPropertiesSettings extends AggreGateBean
{
  public static final String FIELD_ENABLED = "enabled";
  public static final String FIELD_VALIDITY_EXPRESSION = "validityExpression";
  public static final String FIELD_VALIDITY_LISTENERS = "validityListeners";

  public static final TableFormat FORMAT = new TableFormat(1, 1);

  static
  {
    FORMAT.addField("<" + FIELD_ENABLED + "><B><D=" + Lsres.get().getString("cdataUseAsCustomProperty") + ">");

    FieldFormat ff = FieldFormat.create("<" + FIELD_VALIDITY_EXPRESSION + "><S><D=" + Lsres.get().getString("conValidityExpression") + "><E=" + "expression" + ">");
    // The editor options add the references from createValidityExpressionAdditionalReferences, so
    // the expression editor offers them while the text is being written.
    ff.setEditorOptions(StringFieldFormat.encodeExpressionEditorOptions(InstallableContext.createValidityExpressionAdditionalReferences()));
    FORMAT.addField(ff);

    ff = FieldFormat.create("<" + FIELD_VALIDITY_LISTENERS + "><T><D=" + Lsres.get().getString("conValidityListeners") + ">");
    // Defaults to an empty table in the ValidityListenerInfo format, so a new record starts with
    // no listeners.
    ff.setDefault(new DataTable(ValidityListenerInfo.FORMAT));
    FORMAT.addField(ff);

    // A reference of the form "field#enabled" bound to "{enabled}" ties that field's enabled state
    // to the value of the enabled field.
    String ref = FIELD_VALIDITY_EXPRESSION + "#" + FIELD_ENABLED;
    String exp = "{" + FIELD_ENABLED + "}";
    FORMAT.addBinding(ref, exp);

    ref = FIELD_VALIDITY_LISTENERS + "#" + FIELD_ENABLED;
    exp = "{" + FIELD_ENABLED + "}";
    FORMAT.addBinding(ref, exp);
  }

  private boolean enabled;
  private String validityExpression;
  private List<ValidityListenerInfo> validityListeners;

  /**
   * Parsed form of validityExpression, built on first use by getCachedValidityExpression and
   * cleared by setValidityExpression.
   */
  private Expression cachedValidityExpression;

  public CustomPropertiesSettings()
  {
    super(FORMAT);
  }

  public CustomPropertiesSettings(DataRecord data)
  {
    super(FORMAT, data);
  }

  /**
   * Writes the fields directly. The cache has not been built at this point, so it needs no reset.
   */
  public CustomPropertiesSettings(boolean enabled, String validityExpression)
  {
    this();

    this.enabled = enabled;
    this.validityExpression = validityExpression;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public String getValidityExpression()
  {
    return validityExpression;
  }

  public void setValidityExpression(String validityExpression)
  {
    this.validityExpression = validityExpression;
    // Clearing the cache makes the next getCachedValidityExpression parse the new text instead of
    // returning the old expression.
    cachedValidityExpression = null;
  }

  /**
   * Parses only when the cache is empty, so repeated calls with unchanged text return the same
   * Expression instance.
   */
  public Expression getCachedValidityExpression()
  {
    if (cachedValidityExpression == null)
      cachedValidityExpression = new Expression(validityExpression);
    return cachedValidityExpression;
  }

  public List<ValidityListenerInfo> getValidityListeners()
  {
    return validityListeners;
  }

  public void setValidityListeners(List<ValidityListenerInfo> validityListeners)
  {
    this.validityListeners = validityListeners;
  }

  /**
   * Adds to whatever list was last stored by the setter or bean mapping, so a list must have been
   * set before this call.
   */
  public void addValidityListener(ValidityListenerInfo validityListener)
  {
    validityListeners.add(validityListener);
  }
}
