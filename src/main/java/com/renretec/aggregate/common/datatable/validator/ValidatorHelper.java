/*
 * Shared validator instances and length limits used by table formats; since these are single
 * static objects, each regex validator compiles its pattern once on first use and keeps it for
 * every format.
 */
package com.renretec.aggregate.common.datatable.validator;

/**
 * Validators shared by many formats.
 */
public class ValidatorHelper
{
  public static final int MAX_NAME_LENGTH = 50;
  public static final int MAX_DESCRIPTION_LENGTH = 200;
  
  public static final FieldValidator NAME_SYNTAX_VALIDATOR = new RegexValidator("^\\w*$", "Name may contain only letters, digits and underscores");
  public static final FieldValidator NAME_LENGTH_VALIDATOR = new LimitsValidator(1, MAX_NAME_LENGTH);
  public static final FieldValidator DESCRIPTION_SYNTAX_VALIDATOR = new RegexValidator("^[^\\p{Cntrl}]*$", "Description may not contain control characters");
  public static final FieldValidator DESCRIPTION_LENGTH_VALIDATOR = new LimitsValidator(0, MAX_DESCRIPTION_LENGTH);
  public static final FieldValidator PORT_VALIDATOR = new LimitsValidator(1, 65535);
  public static final FieldValidator NON_ZERO_LENGTH_VALIDATOR = new LimitsValidator(1, Integer.MAX_VALUE);
  /**
   * Empty text matches because the whole address group is optional; each octet must be 0 to 255
   * without leading zeros, so 256 or 01 fails.
   */
  public static final FieldValidator IP_ADDRESS_VALIDATOR = new RegexValidator("^(((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d))?$", "Invalid IP address");
}
