package com.renretec.linkserver.plugin.context.autorun;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.util.ExecutionParametersStore;

/**
 * The {@code AutorunAction} represents action triggered by auto-run
 * tool. It is a container of the attributes on how a given action
 * should be applied to a context specified by its mask.
 */
public class AutorunAction extends ExecutionParametersStore
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_MASK = "mask";
  public static final String FIELD_ACTION = "action";
  public static final String FIELD_ENABLED = "enabled";
  public static final String FIELD_EXECUTION_PARAMETERS = "executionParameters";

  /**
   * Single-record format, minimum and maximum 1, shared by the children container and each child
   * context.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);

  static
  {
    // Name
    FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><F=HC>");
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);

    // Description
    ff = FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=C><D=" + Cres.get().getString("description") + ">");
    ff.getValidators().add(new LimitsValidator(1, 100));
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);

    // Mask
    FORMAT.addField(FieldFormat.create("<" + FIELD_MASK + "><S><D=" + Cres.get().getString("conContextMask") + "><E=contextmask>"));

    // Action
    ff = FieldFormat.create("<" + FIELD_ACTION + "><S><D=" + Cres.get().getString("action") + ">");
    FORMAT.addField(ff);

    // Enable/disable.
    FORMAT.addField(FieldFormat.create("<" + FIELD_ENABLED + "><B><A=1><D=" + Cres.get().getString("enabled") + ">"));

    // Execution parameters
    ff = FieldFormat.create("<" + FIELD_EXECUTION_PARAMETERS + "><T><D=" + Cres.get().getString("parameters") + ">");
    FORMAT.addField(ff);

    // The action choices are rebuilt from the mask, so a new mask offers only the actions
    // available there.
    String ref = FIELD_ACTION + "#choices";
    String exp = "{utilities:actionsByMask('{" + FIELD_MASK + "}', 'true')}";
    FORMAT.addBinding(ref, exp);

    // Parameters are recalculated whenever mask, action or the parameters themselves change, and
    // the current value is passed in.
    ref = FIELD_EXECUTION_PARAMETERS;
    exp = "{utilities:actionExecutionParameters('{" + FIELD_MASK + "}', '{" + FIELD_ACTION + "}', '{" + FIELD_EXECUTION_PARAMETERS + "}', true)}";

    FORMAT.addBinding(ref, exp);
  }

  private String name;
  private String description;
  private String mask;
  private String action;
  private boolean enabled;

  public AutorunAction()
  {
    super(FORMAT);
  }

  public AutorunAction(String name, String description, String mask, String action)
  {
    // Calls the no-argument constructor so FORMAT is passed to the superclass before the fields
    // are set.
    this();
    this.name = name;
    this.description = description;
    this.mask = mask;
    this.action = action;
  }

  public AutorunAction(DataRecord data)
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

  public String getMask()
  {
    return mask;
  }

  public void setMask(String mask)
  {
    this.mask = mask;
  }

  public String getAction()
  {
    return action;
  }

  public void setAction(String action)
  {
    this.action = action;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

}
