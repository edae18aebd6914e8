/*
 * Holds one model's settings as a bean over FORMAT: name, description, type, validity expression
 * and validity listeners. FORMAT hides the expression and listener fields when the type is
 * absolute, because only a relative model uses them to choose other contexts. The parsed validity
 * expression is cached and dropped whenever its text is set, and the listener list is created on
 * the first add.
 */
package com.renretec.linkserver.plugin.context.models;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.LinkedList;
import java.util.List;

/**
 * Bean for a model record described by FORMAT. A relative model (type 0) adds its variables, rule
 * set functions and bindings to every context its validity expression accepts; an absolute model
 * (type 1) keeps them in the model context itself.
 */
public class Model extends AggreGateBean
{
  /**
   * The values stored in the type field and offered as the relative and absolute choices.
   */
  public static final int TYPE_RELATIVE = 0;
  public static final int TYPE_ABSOLUTE = 1;
  
  public static TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    FieldFormat ff = FieldFormat.create("<name><S><F=C><D=" + Cres.get().getString("name") + ">");
    ff.setHelp(Cres.get().getString("conNameChangeWarning"));
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<description><S><F=C><D=" + Cres.get().getString("description") + ">");
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    // Type is edited as a choice between the two constants, labelled relative and absolute.
    ff = FieldFormat.create("<type><I><A=" + TYPE_RELATIVE + "><D=" + Cres.get().getString("type") + ">");
    ff.addSelectionValue(TYPE_RELATIVE, Cres.get().getString("relative"));
    ff.addSelectionValue(TYPE_ABSOLUTE, Cres.get().getString("absolute"));
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<validityExpression><S><D=" + Lsres.get().getString("conValidityExpression") + "><E=expression>");
    // The expression editor is given the extra references that InstallableContext offers for
    // validity expressions.
    ff.setEditorOptions(StringFieldFormat.encodeExpressionEditorOptions(InstallableContext.createValidityExpressionAdditionalReferences()));
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<validityListeners><T><D=" + Lsres.get().getString("conValidityListeners") + ">");
    // The default is a table of ValidityListenerInfo.FORMAT, so a new record starts with a
    // listener table of the right format.
    ff.setDefault(new DataTable(ValidityListenerInfo.FORMAT));
    FORMAT.addField(ff);
    
    // With type 1 the condition "{type} == 1" is true and both fields are hidden; with type 0 they
    // are shown.
    FORMAT.addBinding("validityExpression#hidden", "{type} == " + TYPE_ABSOLUTE);
    FORMAT.addBinding("validityListeners#hidden", "{type} == " + TYPE_ABSOLUTE);
  }
  
  private String name;
  private String description;
  private int type;
  private String validityExpression;
  private List<ValidityListenerInfo> validityListeners;
  
  /**
   * The parsed form of validityExpression; it is built on demand, cleared by setValidityExpression
   * and not part of FORMAT.
   */
  private Expression cachedValidityExpression;
  
  public Model()
  {
    super(FORMAT);
  }
  
  public Model(String name, String description)
  {
    this();
    this.name = name;
    this.description = description;
  }
  
  public Model(DataRecord data)
  {
    super(FORMAT, data);
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public int getType()
  {
    return type;
  }
  
  public void setType(int type)
  {
    this.type = type;
  }
  
  public String getValidityExpression()
  {
    return validityExpression;
  }
  
  public void setValidityExpression(String validityExpression)
  {
    this.validityExpression = validityExpression;
    this.cachedValidityExpression = null;
  }
  
  public Expression getCachedValidityExpression()
  {
    // Parsed once per text: repeated calls return the same Expression until setValidityExpression
    // stores a new text.
    if (cachedValidityExpression == null)
    {
      cachedValidityExpression = new Expression(validityExpression);
    }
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
  
  public void addValidityListener(ValidityListenerInfo validityListener)
  {
    // A null list, as after the no-arg constructor, is replaced by a new LinkedList before the
    // listener is appended; a list passed to setValidityListeners is appended to in place.
    if (validityListeners == null)
    {
      validityListeners = new LinkedList<ValidityListenerInfo>();
    }
    validityListeners.add(validityListener);
  }
}
