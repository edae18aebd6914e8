package com.renretec.linkserver.plugin.device.virtual;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A device that needs no hardware: its "int" variable keeps what is written to it, and its wave
 * variables (sine, square, triangle, sawtooth) follow the clock with the amplitude and period of
 * their settings variables.
 */
public class VirtualDeviceDriver extends AbstractDeviceDriver
{
  public static final String DEVICE_TYPE = "virtual";
  
  public static final String V_INT = "int";
  public static final String VF_INT_INT = "int";
  
  private static final String GROUP_REMOTE = "remote";
  private static final String GROUP_SETTINGS = "default";
  
  private static final TableFormat VFT_INT = new TableFormat(1, 1, "<" + VF_INT_INT + "><I><D=" + Cres.get().getString("integer") + ">");
  
  private final Map<String, VirtualVariable> variables = new LinkedHashMap<String, VirtualVariable>();
  
  private DataTable intValue = new DataTable(VFT_INT, true);
  
  public VirtualDeviceDriver()
  {
    super(Lres.get().getString("virtualDevice"), null);
    
    add(new VirtualVariable.Wave("sine", Cres.get().getString("sine"), GROUP_REMOTE, GROUP_SETTINGS)
    {
      @Override
      public float value(double time, float amplitude, float period)
      {
        return (float) (amplitude * Math.sin(2 * Math.PI * time / period));
      }
    });
    add(new VirtualVariable.Wave("square", "Square", GROUP_REMOTE, GROUP_SETTINGS)
    {
      @Override
      public float value(double time, float amplitude, float period)
      {
        return phase(time, period) < 0.5 ? amplitude : -amplitude;
      }
    });
    add(new VirtualVariable.Wave("triangle", "Triangle", GROUP_REMOTE, GROUP_SETTINGS)
    {
      @Override
      public float value(double time, float amplitude, float period)
      {
        double phase = phase(time, period);
        return (float) (amplitude * (phase < 0.5 ? 4 * phase - 1 : 3 - 4 * phase));
      }
    });
    add(new VirtualVariable.Wave("sawtooth", "Sawtooth", GROUP_REMOTE, GROUP_SETTINGS)
    {
      @Override
      public float value(double time, float amplitude, float period)
      {
        return (float) (amplitude * (2 * phase(time, period) - 1));
      }
    });
  }
  
  /**
   * Where the time lies in its period, from 0 (start) to 1 (end).
   */
  private static double phase(double time, float period)
  {
    double phase = (time % period) / period;
    return phase < 0 ? phase + 1 : phase;
  }
  
  private void add(VirtualVariable variable)
  {
    variables.put(variable.getName(), variable);
  }
  
  @Override
  public void setupDeviceContext(DeviceContext deviceContext) throws ContextException
  {
    super.setupDeviceContext(deviceContext);
    
    // The wave settings are kept by the context, where the waves read them from
    for (VirtualVariable variable : variables.values())
    {
      VariableDefinition settings = variable.getSettingsDefinition();
      if (settings != null && deviceContext.getVariableDefinition(settings.getName()) == null)
      {
        deviceContext.addVariableDefinition(settings);
      }
    }
    
    deviceContext.setDeviceType(DEVICE_TYPE);
  }
  
  @Override
  public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException
  {
    List<VariableDefinition> res = new LinkedList<VariableDefinition>();
    res.add(new VariableDefinition(V_INT, VFT_INT, true, true, Cres.get().getString("integer"), GROUP_REMOTE));
    for (VirtualVariable variable : variables.values())
    {
      res.add(variable.getDefinition());
    }
    return res;
  }
  
  @Override
  public DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException, DisconnectionException
  {
    if (V_INT.equals(vd.getName()))
    {
      return intValue.clone();
    }
    
    VirtualVariable variable = variables.get(vd.getName());
    if (variable == null)
    {
      throw new DeviceException("Unknown variable: " + vd.getName());
    }
    return variable.get(getDeviceContext(), vd);
  }
  
  @Override
  public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceValue) throws ContextException, DeviceException, DisconnectionException
  {
    if (V_INT.equals(vd.getName()))
    {
      intValue = value.clone();
      return;
    }
    
    VirtualVariable variable = variables.get(vd.getName());
    if (variable == null)
    {
      throw new DeviceException("Unknown variable: " + vd.getName());
    }
    variable.set(getDeviceContext(), vd, value);
  }
}
