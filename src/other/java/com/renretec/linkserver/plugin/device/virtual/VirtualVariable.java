/*
 * Binds a variable definition to code that yields its value on each read; writes do nothing unless
 * a subclass overrides set. The nested Wave variant defines a single float value plus a companion
 * settings variable with amplitude and period fields. Each Wave read takes the current time in
 * seconds and fetches the settings variable from the device context. It passes the time and the
 * first settings record's two floats to value, then wraps the result in a one-record table built
 * from the caller's definition format.
 */
package com.renretec.linkserver.plugin.device.virtual;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;

import java.util.Calendar;

public abstract class VirtualVariable {

  private final VariableDefinition variableDefinition;

  public VirtualVariable(final VariableDefinition aVariableDefinition) {
    this.variableDefinition = aVariableDefinition;
  }

  public abstract DataTable get(DeviceContext dc, VariableDefinition vd) throws ContextException, DeviceException;

  /**
   * Default write is a no-op, so values written to variables that do not override it are dropped.
   */
  public void set(DeviceContext dc, VariableDefinition vd, DataTable value) throws ContextException, DeviceException {
    // Override if needed! 
  }

  public VariableDefinition getDefinition() {
    return variableDefinition;
  }

  public String getName() {
    return variableDefinition.getName();
  }
  
  /**
   * Base variables have no settings companion; Wave returns one named after the variable.
   */
  public VariableDefinition getSettingsDefinition() {
    return null;
  }

  public static class Wave extends VirtualVariable {

    private static final String FIELD_SETTINGS_SUFFIX = "Settings";

    private static final String FIELD_FORMAT_PERIOD = "period";
    private static final String FIELD_FORMAT_AMPLITUDE = "amplitude";

    private static final TableFormat FORMAT_WAVE_VARIABLE = new TableFormat(1, 1, "<value><F><D=" + Cres.get().getString("value") + ">");
    private static final TableFormat FORMAT_WAVE = new TableFormat(1, 1);

    static {
      FORMAT_WAVE.addField("<" + FIELD_FORMAT_AMPLITUDE + "><F><D=" + Cres.get().getString("amplitude") + "><A=10.0>");
      FORMAT_WAVE.addField("<" + FIELD_FORMAT_PERIOD + "><F><D=" + Cres.get().getString("period") + "><A=120.0>");
    }

    protected String name;
    protected String description;
    protected String settingsGroupName;

    public Wave(String nameString, String descriptionString, String groupName, String settingsGroupNameString) {
      super(new VariableDefinition(nameString, FORMAT_WAVE_VARIABLE, true, false, descriptionString, groupName));
      this.name = nameString;
      this.description = descriptionString;
      this.settingsGroupName = settingsGroupNameString;
    }

    @Override
    public DataTable get(DeviceContext dc, VariableDefinition vd) throws ContextException {
      
      // Epoch time in seconds with a fractional part, for example 1500 ms gives 1.5.
      double t = Calendar.getInstance().getTimeInMillis() / 1000.0;
      
      DataRecord res = new DataRecord(vd.getFormat());
      
      // Reads the companion variable by its built name, such as speedSettings for a Wave named
      // speed, as the current caller, using only record 0.
      DataRecord settings = dc.getVariable(getSettingsDefinition().getName(), dc.getContextManager().getCallerController()).getRecord(0);

      res.addFloat(value(t, settings.getFloat(FIELD_FORMAT_AMPLITUDE), settings.getFloat(FIELD_FORMAT_PERIOD)));
      
      return res.wrap();
    }
    
    @Override
    public VariableDefinition getSettingsDefinition() {
      return new VariableDefinition(name + FIELD_SETTINGS_SUFFIX, FORMAT_WAVE, true, true, description + " " + Lres.get().getString("settings"), settingsGroupName);
    }

    public float value(double t, float amplitude, float period) {
      return 0.0f;
    }
  }
}
