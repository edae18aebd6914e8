/*
 * Bean holding a group's editable settings: name, description, auto-replication, member hiding,
 * validity expression and validity listeners. The static FORMAT defines one field per property,
 * with validators, editor options and defaults, and it is handed to AggreGateBean by the
 * no-argument constructor. Each field name constant matches a property of the same name below.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.List;

public class Group extends AggreGateBean
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_AUTO_REPLICATION = "autoReplication";
  
  public static final String FIELD_HIDE_MEMBERS = "hideMembers";
  
  public static final String FIELD_VALIDITY_EXPRESSION = "validityExpression";
  public static final String FIELD_VALIDITY_LISTENERS = "validityListeners";

  /**
   * Shared by every Group built with the no-argument constructor.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);

  static
  {
    // The name field is checked for length and syntax by the shared name validators.
    FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><D=" + Lsres.get().getString("grpGroupName") + ">");
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    
    FORMAT.addField(ff);
    
    // The description gets its own length and syntax validators.
    ff = FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=C><D=" + Lsres.get().getString("grpGroupDesc") + ">");
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    FORMAT.addField(FieldFormat.create("<" + FIELD_AUTO_REPLICATION + "><B><D=" + Lsres.get().getString("grpEnableAutoReplication") + ">"));
    
    FORMAT.addField(FieldFormat.create("<" + FIELD_HIDE_MEMBERS + "><B><D=" + Lsres.get().getString("grpHideMembers") + ">"));
    
    // The validity expression uses the expression editor, with extra references from
    // InstallableContext offered in its options.
    ff = FieldFormat.create("<" + FIELD_VALIDITY_EXPRESSION + "><S><D=" + Lsres.get().getString("conValidityExpression") + "><E=" + "expression" + ">");
    ff.setEditorOptions(StringFieldFormat.encodeExpressionEditorOptions(InstallableContext.createValidityExpressionAdditionalReferences()));
    FORMAT.addField(ff);
    
    // The listeners field defaults to a table in ValidityListenerInfo's format.
    ff = FieldFormat.create("<" + FIELD_VALIDITY_LISTENERS + "><T><D=" + Lsres.get().getString("conValidityListeners") + ">");
    ff.setDefault(new DataTable(ValidityListenerInfo.FORMAT));
    FORMAT.addField(ff);
    
    // Binds the reference "replication$#enabled" to the current value of the autoReplication
    // field.
    String ref = "replication$#enabled";
    String exp = "{" + Group.FIELD_AUTO_REPLICATION + "}";
    FORMAT.addBinding(ref, exp);
  }

  /**
   * These fields carry the same names as the FORMAT fields.
   */
  private String name;
  private String description;
  private boolean autoReplication;
  private boolean hideMembers;
  private String validityExpression;
  
  private List<ValidityListenerInfo> validityListeners;

  public Group()
  {
    super(FORMAT);
  }
  
  /**
   * Builds the bean from an existing record rather than from FORMAT.
   */
  public Group(DataRecord data)
  {
    super(data);
  }

  /**
   * Sets only name, description and hideMembers; autoReplication starts false and the other fields
   * start null.
   */
  public Group(String name, String description, boolean hideMembers)
  {
    this();
    
    this.name = name;
    this.description = description;
    this.hideMembers = hideMembers;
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

  public boolean isAutoReplication()
  {
    return autoReplication;
  }

  public void setAutoReplication(boolean autoReplication)
  {
    this.autoReplication = autoReplication;
  }

  public boolean isHideMembers()
  {
    return hideMembers;
  }

  public void setHideMembers(boolean hideMembers)
  {
    this.hideMembers = hideMembers;
  }

  public String getValidityExpression()
  {
    return validityExpression;
  }

  public void setValidityExpression(String validityExpression)
  {
    this.validityExpression = validityExpression;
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
   * Appends to the current list, so validityListeners must already hold a list.
   */
  public void addValidityListener(ValidityListenerInfo validityListener)
  {
    this.validityListeners.add(validityListener);
  }
}
