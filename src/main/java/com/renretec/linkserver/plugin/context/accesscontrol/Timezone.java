/*
 * Describes a timezone's identity, a name and a description, as the bean behind a
 * TimezoneContext's child info and behind each default timezone in TimezonesContext. Both fields
 * get length and syntax validators.
 */
package com.renretec.linkserver.plugin.context.accesscontrol;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;

public class Timezone extends AggreGateBean
{
  /**
   * Built with 1 and 1, matching how WeekDayEntry passes COUNT twice for its fixed seven-row
   * table.
   */
  public static TableFormat FORMAT = new TableFormat(1, 1);

  public static String FIELD_NAME = "name";
  public static String FIELD_DESCRIPTION = "description";
  
  static
  {
    FieldFormat name = FieldFormat.create("<" + FIELD_NAME + "><S><F=C><D=" + Cres.get().getString("name") + ">");
    // The name field carries a help text warning about changing it, because default timezones use
    // the name as the child context name.
    name.setHelp(Cres.get().getString("conNameChangeWarning"));
    name.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    name.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(name);

    FieldFormat description = FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=C><D=" + Cres.get().getString("description") + ">");
    description.addValidator(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    description.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    FORMAT.addField(description);
  }

  private String name;
  private String description;

  public Timezone()
  {
    super(FORMAT);
  }

  public Timezone(final DataRecord record)
  {
    super(record);
  }

  /**
   * Calls this() first so the bean is bound to FORMAT before the two fields are assigned;
   * TimezonesContext builds its defaults this way.
   */
  public Timezone(String name, String description)
  {
    this();
    this.name = name;
    this.description = description;
  }

  
  
  public String getName()
  {
    return (name);
  }

  
  public void setName(final String name)
  {
    this.name = name;
  }

  
  
  public String getDescription()
  {
    return (description);
  }

  
  public void setDescription(final String description)
  {
    this.description = description;
  }
}
