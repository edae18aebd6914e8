/*
 * Device variables are modelled as objects that each hold a VariableDefinition and produce their
 * value on demand through get, while set and a settings definition are optional. Wave reads its
 * amplitude and period from a companion settings variable in the device context, then passes them
 * with the current time to value to build a one-field float table.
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
import com.renretec.linkserver.Server;

import java.util.Calendar;

/**
 * An object representing a device variable.
 */
public abstract class VirtualVariable
{
  private VariableDefinition variableDefinition;
  
  public VirtualVariable(VariableDefinition aVariableDefinition)
  {
    this.variableDefinition = aVariableDefinition;
  }
  
  /**
   * Return the current value of the variable.
   */
  public abstract DataTable get(DeviceContext context, VariableDefinition variableDefinition) throws ContextException, DeviceException;
  
  /**
   * Update the variable value. Does nothing by default.
   */
  public void set(DeviceContext context, VariableDefinition variableDefinition, DataTable value) throws ContextException, DeviceException
  {
  }
  
  /**
   * Definition of the variable holding this variable's settings, or null if it has none.
   */
  public VariableDefinition getSettingsDefinition()
  {
    return null;
  }
  
  public VariableDefinition getDefinition()
  {
    return this.variableDefinition;
  }
  
  public String getName()
  {
    return variableDefinition.getName();
  }
  
  public static class Wave extends VirtualVariable
  {
    private static final String FIELD_SETTINGS_SUFFIX = "Settings";
    private static final String FIELD_FORMAT_PERIOD = "period";
    private static final String FIELD_FORMAT_AMPLITUDE = "amplitude";
    
    /**
     * A single float field named value, limited to exactly one record.
     */
    private static final TableFormat FORMAT_WAVE_VARIABLE = new TableFormat(1, 1, "<value><F><D=" + Cres.get().getString("value") + ">");
    /**
     * Settings table with exactly one record; its fields are added in the static block below.
     */
    private static final TableFormat FORMAT_WAVE = new TableFormat(1, 1);
    
    static {
      // Defaults amplitude to 10.0 and period to 120.0 when no other value is stored.
      FORMAT_WAVE.addField("<" + FIELD_FORMAT_AMPLITUDE + "><F><A=10.0>");
      FORMAT_WAVE.addField("<" + FIELD_FORMAT_PERIOD + "><F><A=120.0>");
    }
    
    /**
     * Kept so getSettingsDefinition can derive the settings variable's name and description.
     */
    protected String name;
    protected String description;
    protected String settingsGroupName;
    
    public Wave(String name, String description, String groupName, String settingsGroupName)
    {
      super(new VariableDefinition(name, FORMAT_WAVE_VARIABLE, true, false, description, groupName));
      
      this.name = name;
      this.description = description;
      this.settingsGroupName = settingsGroupName;
    }
    
    @Override
    public DataTable get(DeviceContext context, VariableDefinition variableDefinition) throws ContextException
    {
      // Epoch time in seconds, with the milliseconds kept as a fraction: 1500 ms becomes 1.5.
      double time = Calendar.getInstance().getTimeInMillis() / 1000.0;
      
      DataRecord val = new DataRecord(variableDefinition.getFormat());
      
      // The settings variable is looked up by the name built in getSettingsDefinition, e.g. "temp"
      // becomes "tempSettings"; only its first record is read.
      DataRecord settings = context.getVariable(getSettingsDefinition().getName(), Server.getCallerController()).getRecord(0);
      
      val.addFloat(value(time, settings.getFloat(FIELD_FORMAT_AMPLITUDE), settings.getFloat(FIELD_FORMAT_PERIOD)));
      return val.wrap();
    }
    
    @Override
    public VariableDefinition getSettingsDefinition()
    {
      // Builds a new definition on each call, but the name is always variable name plus the
      // suffix.
      return new VariableDefinition(name + FIELD_SETTINGS_SUFFIX, FORMAT_WAVE, true, true, description + " " + Lres.get().getString("settings"), settingsGroupName);
    }
    
    /**
     * Receives the time in seconds and the stored amplitude and period; the result becomes the
     * value field.
     */
    public float value(double aTime, float amplitude, float period)
    {
      return 0f;
    }
  }
  
}
