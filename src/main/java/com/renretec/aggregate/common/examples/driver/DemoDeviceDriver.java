/*
 * Simulates a device in memory behind the driver interface. The shared map "device" holds only the
 * two writable settings, while "sine" is computed from the clock on every read. connect() requires
 * a non-empty address, taken from the device context's connection properties or from the format's
 * default. Every later call first checks the connection and fails with DisconnectionException once
 * the driver is disconnected. Definitions are created fresh on each read; values are cloned in
 * both directions between the caller and the map.
 */
package com.renretec.aggregate.common.examples.driver;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An example driver for a device that lives in memory: two writable settings ("int" and
 * "string"), a read-only one that changes by itself ("sine") and a function ("calculate"). It
 * shows the cycle every driver goes through: setup of the device context, connection, reading of
 * the definitions, reading and writing of values, function calls and disconnection.
 */
public class DemoDeviceDriver extends AbstractDeviceDriver
{
  public static final String V_CONNECTION_PROPERTIES = "connectionProperties";
  public static final String VF_ADDRESS = "address";
  
  public static final String V_INT = "int";
  public static final String V_STRING = "string";
  public static final String V_SINE = "sine";
  public static final String F_CALCULATE = "calculate";
  
  public static final String FIELD_VALUE = "value";
  
  /**
   * The A= part is the field's default, which getPrimaryAddress returns when no device context is
   * set.
   */
  public static final TableFormat VFT_CONNECTION_PROPERTIES = new TableFormat(1, 1, "<" + VF_ADDRESS + "><S><A=demo><D=" + Cres.get().getString("address") + ">");
  
  public static final TableFormat VFT_INT = new TableFormat(1, 1, "<" + FIELD_VALUE + "><I>");
  public static final TableFormat VFT_STRING = new TableFormat(1, 1, "<" + FIELD_VALUE + "><S>");
  public static final TableFormat VFT_SINE = new TableFormat(1, 1, "<" + FIELD_VALUE + "><E>");
  
  /**
   * Input of "calculate": two integer operands and an operation whose default is "+".
   */
  public static final TableFormat FIFT_CALCULATE = new TableFormat(1, 1, "<leftOperand><I>").addField("<rightOperand><I>").addField("<operation><S><A=+>");
  public static final TableFormat FOFT_CALCULATE = new TableFormat(1, 1, "<result><I>");
  
  /**
   * Passed as the last argument of every definition read from the device, where the connection
   * properties use "access".
   */
  private static final String REMOTE = "remote";
  
  /**
   * The memory of the demo device, kept while the driver lives.
   */
  private final Map<String, DataTable> device = new ConcurrentHashMap<String, DataTable>();
  
  public DemoDeviceDriver()
  {
    super(Cres.get().getString("demoDevice"), Cres.get().getString("demoProtocol"), VFT_CONNECTION_PROPERTIES);
    // Seeds the two writable settings with 0 and an empty string. Sine has no entry, so writes to
    // it are refused.
    device.put(V_INT, new SimpleDataTable(VFT_INT, new Object[] { 0 }));
    device.put(V_STRING, new SimpleDataTable(VFT_STRING, ""));
  }
  
  @Override
  public void setupDeviceContext(DeviceContext deviceContext) throws ContextException
  {
    // The base setup runs first, then the connection properties variable is added. Its two true
    // flags match those of int and string, while sine passes false for the second.
    super.setupDeviceContext(deviceContext);
    
    VariableDefinition vd = new VariableDefinition(V_CONNECTION_PROPERTIES, VFT_CONNECTION_PROPERTIES, true, true, Cres.get().getString("connectionProperties"), "access");
    deviceContext.addVariableDefinition(vd);
    
    deviceContext.setDefaultSynchronizationPeriod(10000L);
  }
  
  /**
   * The address of the device: from the connection properties of its context, "demo" without one.
   */
  @Override
  public String getPrimaryAddress()
  {
    // Before setupDeviceContext there is no context, so the format's default address is used. A
    // failed read of the variable gives null, which connect() then rejects.
    if (getDeviceContext() == null)
    {
      return (String) VFT_CONNECTION_PROPERTIES.getField(VF_ADDRESS).getDefaultValue();
    }
    try
    {
      return getDeviceContext().getVariable(V_CONNECTION_PROPERTIES, getDeviceContext().getCallerController()).rec().getString(VF_ADDRESS);
    }
    catch (ContextException ex)
    {
      return null;
    }
  }
  
  @Override
  public void connect() throws DeviceException
  {
    String address = getPrimaryAddress();
    // A null or empty address stops the connection before super.connect() is reached.
    if (address == null || address.length() == 0)
    {
      throw new DeviceException(Cres.get().getString("devAddressNotSpecified"));
    }
    super.connect();
  }
  
  @Override
  public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException
  {
    // Fails with DisconnectionException after disconnect(), as every device call here does.
    checkConnected();
    List<VariableDefinition> res = new LinkedList<VariableDefinition>();
    // The order of this list is relied on: index 0 is int, 1 is string and 2 is sine.
    res.add(new VariableDefinition(V_INT, VFT_INT, true, true, Cres.get().getString("integer"), REMOTE));
    res.add(new VariableDefinition(V_STRING, VFT_STRING, true, true, Cres.get().getString("string"), REMOTE));
    res.add(new VariableDefinition(V_SINE, VFT_SINE, true, false, Cres.get().getString("sine"), REMOTE));
    return res;
  }
  
  @Override
  public List<FunctionDefinition> readFunctionDefinitions() throws ContextException, DeviceException, DisconnectionException
  {
    checkConnected();
    List<FunctionDefinition> res = new LinkedList<FunctionDefinition>();
    res.add(new FunctionDefinition(F_CALCULATE, FIFT_CALCULATE, FOFT_CALCULATE, Cres.get().getString("calculate"), REMOTE));
    return res;
  }
  
  @Override
  public DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException, DisconnectionException
  {
    checkConnected();
    
    if (V_SINE.equals(vd.getName()))
    {
      // The sine of the time in seconds, so the value moves between -1 and 1 with a period of
      // about 6.28 s.
      return new SimpleDataTable(VFT_SINE, Math.sin(System.currentTimeMillis() / 1000.0));
    }
    
    DataTable value = device.get(vd.getName());
    // Any name without an entry in the map, such as an undeclared variable, throws
    // DeviceException.
    if (value == null)
    {
      throw new DeviceException(Cres.get().getString("devCannotReadVariable") + vd.getName());
    }
    return value.clone();
  }
  
  @Override
  public void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceValue) throws ContextException, DeviceException, DisconnectionException
  {
    checkConnected();
    
    // Only names already in the map can be written, so sine and unknown names are refused.
    if (!device.containsKey(vd.getName()))
    {
      throw new DeviceException(Cres.get().getString("devCannotWriteVariable") + vd.getName());
    }
    device.put(vd.getName(), value.clone());
  }
  
  @Override
  public DataTable executeFunction(FunctionDefinition fd, DataTable parameters) throws ContextException, DeviceException, DisconnectionException
  {
    checkConnected();
    
    if (!F_CALCULATE.equals(fd.getName()))
    {
      throw new DeviceException(Cres.get().getString("devCannotExecuteFunction") + fd.getName());
    }
    
    DataRecord rec = parameters.rec();
    int left = rec.getInt("leftOperand");
    int right = rec.getInt("rightOperand");
    String operation = rec.getString("operation");
    
    int result;
    // For 6, 7 and "*" the result is 42. The operations use int arithmetic, so "/" truncates
    // toward zero (7 / -2 gives -3) and large products wrap around.
    if ("+".equals(operation))
    {
      result = left + right;
    }
    else if ("-".equals(operation))
    {
      result = left - right;
    }
    else if ("*".equals(operation))
    {
      result = left * right;
    }
    else if ("/".equals(operation))
    {
      // Checked first, because int division by zero would throw ArithmeticException instead of a
      // DeviceException.
      if (right == 0)
      {
        throw new DeviceException(Cres.get().getString("divisionByZero"));
      }
      result = left / right;
    }
    else
    {
      // Any operation other than the four symbols, including null, is refused with its text.
      throw new DeviceException(Cres.get().getString("unknownOperation") + operation);
    }
    
    return new SimpleDataTable(FOFT_CALCULATE, new Object[] { result });
  }
  
  /**
   * The device is reached only while connected; otherwise the link is gone.
   */
  private void checkConnected() throws DisconnectionException
  {
    if (!isConnected())
    {
      throw new DisconnectionException(Cres.get().getString("disconnected"));
    }
  }
}
