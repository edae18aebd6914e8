package com.renretec.linkserver.plugin.context.favourites;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.util.ExecutionParametersStore;

/**
 * Bean for one favourite record; field names must match the FIELD_* constants because FORMAT is
 * used for bean/table conversion.
 */
public class Favourite extends ExecutionParametersStore
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_MASK = "mask";
  public static final String FIELD_ACTION = "action";
  public static final String FIELD_ENABLED = "enabled";
  public static final String FIELD_EXECUTION_PARAMETERS = "executionParameters";

  /**
   * FORMAT is a single-record table: one favourite per record.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);

  private String name;
  private String description;
  private String mask;
  private String action;
  private boolean enabled;

  static
  {
    FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><F=HC>");
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);

    ff = FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=C>" + "<D=" + Cres.get().getString("description") + ">");
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);

    FORMAT.addField(FieldFormat.create("<" + FIELD_MASK + "><S>" + "<D=" + Cres.get().getString("conContextMask") + ">" + "<E=contextmask>"));

    ff = FieldFormat.create("<" + FIELD_ACTION + "><S><D=" + Cres.get().getString("action") + ">");
    FORMAT.addField(ff);

    FORMAT.addField(FieldFormat.create("<" + FIELD_ENABLED + "><B><A=1><D=" + Cres.get().getString("enabled") + ">"));

    ff = FieldFormat.create("<" + FIELD_EXECUTION_PARAMETERS + "><T><D=" + Cres.get().getString("parameters") + ">");
    FORMAT.addField(ff);

    // The action field's choices are recomputed from the mask, so changing the mask changes
    // which actions can be selected.
    String ref = FIELD_ACTION + "#choices";
    String exp = "{utilities:actionsByMask('{" + FIELD_MASK + "}', 'true')}";

    FORMAT.addBinding(ref, exp);

    ref = FIELD_EXECUTION_PARAMETERS;
    // Execution parameters are rebound whenever mask, action or the current parameters change.
    exp = "{utilities:actionExecutionParameters('{" + FIELD_MASK + "}', '{"
        + FIELD_ACTION + "}', " + "'{" + FIELD_EXECUTION_PARAMETERS + "}', true)}";

    FORMAT.addBinding(ref, exp);
  }

  public Favourite()
  {
    super(FORMAT);
  }

  public Favourite(String name, String description, String mask, String action)
  {
    // Runs the no-argument constructor so the shared FORMAT is attached first; enabled stays
    // false here.
    this();

    this.name = name;
    this.description = description;
    this.mask = mask;
    this.action = action;
  }

  public Favourite(DataRecord data)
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
