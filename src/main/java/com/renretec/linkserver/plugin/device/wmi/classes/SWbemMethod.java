/*
 * Wraps a WMI method object and turns its signature into a function definition. The
 * input-parameters object is converted into a one-record, fully writable table format with an
 * added path field. The output-parameters object supplies the output format only when it exists.
 * Each accessor reads a named property afresh on every call.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.wmi.WmiService;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;
import com.renretec.linkserver.plugin.device.wmi.values.SWbemObjectProperty;
import com.renretec.linkserver.plugin.device.wmi.values.StringProperty;

import java.util.Map;

public class SWbemMethod extends WmiObject
{
  public SWbemMethod(WmiVariant value)
  {
    super(value);
  }

  public String getName() throws WmiException
  {
    return new StringProperty(this, "Name").get();
  }

  public WmiObject getInParameters() throws WmiException
  {
    return new SWbemObjectProperty(this, "InParameters").get();
  }

  public WmiObject getOutParameters() throws WmiException
  {
    return new SWbemObjectProperty(this, "OutParameters").get();
  }

  public FunctionDefinition buildFunctionDefinition(Map<String, String> objectPathSelectionValues, WmiProxy wmiProxy, String group) throws WmiException
  {
    String name = getName();
    // The method name doubles as the description, so each definition gets two remote reads of the
    // same property.
    String description = getName();

    TableFormat inputFormat = createInputFormat(objectPathSelectionValues, wmiProxy);
    // The output format is built from the method's output parameters, when it has any.
    WmiObject outParameters = getOutParameters();
    // A method without output parameters yields a null output format. The wrapper and its source
    // are both checked, because either one may be null.
    TableFormat outputFormat = outParameters.isNull() || outParameters.getSource().isNull() ? null : outParameters.buildTableFormat(wmiProxy);

    FunctionDefinition definition = new FunctionDefinition(name, inputFormat, outputFormat, description, group);
    return definition;
  }

  /**
   * The path selection values become the choices for the added path field. Setting them extendable
   * lets a caller enter a path not in the list.
   */
  public TableFormat createInputFormat(Map<String, String> objectPathSelectionValues, WmiProxy wmiProxy) throws WmiException
  {
    TableFormat inputFormat = getInParameters().buildTableFormat(wmiProxy);

    // One record exactly, because one call takes one set of arguments.
    inputFormat.setMinRecords(1);
    inputFormat.setMaxRecords(1);

    WmiService.addPathFieldTo(inputFormat);

    inputFormat.getField("path").setSelectionValues(objectPathSelectionValues).setExtendableSelectionValues(true);

    // Every field, including the inherited ones, is made writable so that the caller can fill in
    // each argument.
    for (FieldFormat eachField : inputFormat)
    {
      eachField.setReadonly(false);
    }

    return inputFormat;
  }

  /**
   * Any failure while reading the name, not only WmiException, yields the fixed placeholder, so
   * this can be used in messages without risking a throw.
   */
  public String getNameSafely()
  {
    try
    {
      return getName();
    }
    catch (Exception innerEx)
    {
      return "unknown method";
    }
  }
}
