/*
 * Bean form of the one-record customProperties table: an enabled flag, a validity expression and a
 * list of validity listeners, in private fields named like the field constants. FORMAT declares
 * the three fields in its static block, with bindings that enable the expression and listener
 * fields in the editor only while enabled is true. CommonTableContext reads this bean to decide
 * whether to apply the validity expression and listeners.
 */
package com.renretec.linkserver.cdata;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.List;

public class CustomPropertiesSettings extends AggreGateBean
{
  public static final String FIELD_ENABLED = "enabled";
  public static final String FIELD_VALIDITY_EXPRESSION = "validityExpression";
  public static final String FIELD_VALIDITY_LISTENERS = "validityListeners";
  
  /**
   * Exactly one record; every field is added in the static block below.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    FORMAT.addField("<" + FIELD_ENABLED + "><B>" + "<D=" + Lsres.get().getString("cdataUseAsCustomProperty") + ">");
    
    FieldFormat ff = FieldFormat.create("<" + FIELD_VALIDITY_EXPRESSION + "><S><D=" + Lsres.get().getString("conValidityExpression") + ">" + "<E=expression>");
    // The expression editor is given the extra references that InstallableContext supplies for
    // validity expressions.
    ff.setEditorOptions(StringFieldFormat.encodeExpressionEditorOptions(InstallableContext.createValidityExpressionAdditionalReferences()));
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<" + FIELD_VALIDITY_LISTENERS + "><T><D=" + Lsres.get().getString("conValidityListeners") + ">");
    // Each new record starts with an empty listener table in the ValidityListenerInfo format.
    ff.setDefault(new DataTable(ValidityListenerInfo.FORMAT));
    FORMAT.addField(ff);
    
    // "#enabled" binds the field's enabled state to the expression {enabled}, so the field is
    // editable only while the flag is true.
    String ref = FIELD_VALIDITY_EXPRESSION + "#enabled";
    String exp = "{" + FIELD_ENABLED + "}";
    FORMAT.addBinding(ref, exp);
    
    ref = FIELD_VALIDITY_LISTENERS + "#enabled";
    exp = "{" + FIELD_ENABLED + "}";
    FORMAT.addBinding(ref, exp);
  }
  
  private boolean enabled;
  private String validityExpression;
  private List<ValidityListenerInfo> validityListeners;
  
  public CustomPropertiesSettings()
  {
    super(FORMAT);
  }
  
  /**
   * Builds the bean from an existing record of this table, such as the stored customProperties
   * value.
   */
  public CustomPropertiesSettings(DataRecord data)
  {
    super(data);
  }
  
  /**
   * Sets only the flag and expression; the listener list is left unset by this constructor.
   */
  public CustomPropertiesSettings(final boolean enabled, final String validityExpression)
  {
    this();
    this.enabled = enabled;
    this.validityExpression = validityExpression;
  }
  
  public boolean isEnabled()
  {
    return enabled;
  }
  
  public void setEnabled(final boolean enabled)
  {
    this.enabled = enabled;
  }
  
  public String getValidityExpression()
  {
    return validityExpression;
  }
  
  public void setValidityExpression(final String validityExpression)
  {
    this.validityExpression = validityExpression;
  }
  
  public List<ValidityListenerInfo> getValidityListeners()
  {
    return validityListeners;
  }
  
  public void setValidityListeners(final List<ValidityListenerInfo> validityListeners)
  {
    this.validityListeners = validityListeners;
  }
  
  public void addValidityListener(final ValidityListenerInfo validityListener)
  {
    validityListeners.add(validityListener);
  }
}
