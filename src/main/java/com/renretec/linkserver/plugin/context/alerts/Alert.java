package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;

/**
 * Bean for one alert's basic properties; the field names below must match the bean properties,
 * because FORMAT is used to convert an Alert to and from a table.
 */
public class Alert extends AggreGateBean
{
  public static final String FIELD_EXPRESSIONS = "expressions";
  public static final String FIELD_MESSAGE = "message";
  public static final String FIELD_ENABLED = "enabled";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_NAME = "name";
  public static final String FIELD_PERMISSIONS = "permissions";
  /**
   * A one-row table: the format allows exactly one record, which is one alert.
   */
  public static TableFormat FORMAT = new TableFormat(1, 1);
  
  private String name;
  private String description;
  private boolean enabled;
  private String message;
  private boolean expressions;
  private String permissions;
  
  static
  {
    // The name field carries the name length and syntax validators, so a name that fails them
    // is rejected when the record is validated.
    FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><F=C><D=" + Lsres.get().getString("alAlertName") + ">");
    ff.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    ff = FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=C><D=" + Lsres.get().getString("alAlertDesc") + ">");
    ff.addValidator(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    ff.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    // The <A=1> in this field format sets the enabled flag's default.
    FORMAT.addField(FieldFormat.create("<" + FIELD_ENABLED + "><B><A=1><D=" + Cres.get().getString("enabled") + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_MESSAGE + "><S><F=N><D=" + Cres.get().getString("message") + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_EXPRESSIONS + "><B><D=" + Lsres.get().getString("alAlertUsingExpressions") + ">"));
    // Permissions given to the events of the alert; empty for none of their own.
    FORMAT.addField(FieldFormat.create("<" + FIELD_PERMISSIONS + "><S><A=><D=" + Cres.get().getString("permissions") + "><E=permissions>"));
  }

  public Alert()
  {
    super(FORMAT);
  }
  
  /**
   * Only the name and description are set here; every other property keeps its field default.
   */
  public Alert(String name, String description)
  {
    this();
    this.name = name;
    setDescription(description);
  }
  
  /**
   * Builds the bean from a record that uses FORMAT.
   */
  public Alert(DataRecord data)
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
    this.description = StringUtils.truncate(description, 100, null);
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public String getMessage()
  {
    return message;
  }

  public void setMessage(String message)
  {
    this.message = message;
  }

  public boolean isExpressions()
  {
    return expressions;
  }

  public void setExpressions(boolean expressions)
  {
    this.expressions = expressions;
  }

  public String getPermissions()
  {
    return permissions != null ? permissions : "";
  }

  public void setPermissions(String permissions)
  {
    this.permissions = permissions;
  }
}
