/*
 * Defines the shared field formats for the name and description of a new device, with labels and
 * help texts taken from Cres resources. The static block attaches validators to these shared
 * instances, so every user of the formats gets syntax and length checks on the name and a syntax
 * check on the description.
 */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;

/**
 * Fields that name and describe a new device.
 */
public class DeviceUtils
{
  public static final FieldFormat NAME_FIELD = FieldFormat.create("<name><S><D=" + Cres.get().getString("devDeviceName") + "><H=" + Cres.get().getString("devDeviceNameHelp") + ">");
  
  public static final FieldFormat DESCRIPTION_FIELD = FieldFormat.create("<description><S><D=" + Cres.get().getString("devDeviceDesc") + "><H=" + Cres.get().getString("devDeviceDescHelp") + ">");
  
  static
  {
    // Runs once, at class load, after both fields exist.
    NAME_FIELD.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    NAME_FIELD.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    DESCRIPTION_FIELD.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
  }
}
