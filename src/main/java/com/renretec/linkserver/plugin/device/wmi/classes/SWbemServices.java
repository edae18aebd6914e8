package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;

import java.util.LinkedList;
import java.util.List;

import org.jinterop.dcom.core.JIVariant;

/**
 * Entry point to Windows Management Instrumentation (WMI).
 */
public class SWbemServices extends WmiObject
{
  public SWbemServices(WmiVariant value)
  {
    super(value);
  }

  /**
   * Excecutes a SQL-like WMI Query Language (WQL) query to retrieve a collection of WMI objects.
   *
   * @param parameters
   * @return
   * @throws WmiException
   */
  public List<SWbemObject> execQuery(Object[] parameters) throws WmiException
  {
    WmiVariant[] interimResults = callMethodA("ExecQuery", parameters);

    // Exactly one result, the object set, is expected; anything else is an error.
    if (interimResults.length != 1)
      throw new WmiException("Incorrect number of ExecQuery results to process: " + interimResults.length);

    SWbemObjectSet results = new SWbemObjectSet(interimResults[0]);

    return results.asList();
  }

  /**
   * Executes a SQL-like WMI Query Language (WQL) query to subscribe to extrinsic events and retrieve intrinsic events such as creation, deletion, and modification of WMI objects.
   *
   * @param parameters
   * @return
   * @throws WmiException
   */
  public SWbemEventSource execNotificationQuery(Object[] parameters) throws WmiException
  {
    WmiVariant[] interimResults = callMethodA("ExecNotificationQuery", parameters);

    // The message names ExecQuery although this call is ExecNotificationQuery.
    if (interimResults.length != 1)
      throw new WmiException("Incorrect number of ExecQuery results to process: " + interimResults.length);

    return new SWbemEventSource(interimResults[0]);
  }

  /**
   * Retrieves a specific WMI object.
   *
   * @param idString
   * @return
   * @throws WmiException
   */
  public WmiObject getObject(String idString) throws WmiException
  {

    WmiVariant[] interimResults = callMethodA("Get", new Object[]{idString});

    if (interimResults.length != 1)
      throw new WmiException("Incorrect number of Get results to process: " + interimResults.length);

    // The single result is wrapped as an SWbemObjectSet, which is then used as the target of a
    // method call.
    return new SWbemObjectSet(interimResults[0]);
  }

  public void execQueryAsync(Object[] parameters) throws WmiException
  {
    // Any results are ignored; async output is expected to reach a sink.
    callMethodA("ExecQueryAsync", parameters);
  }

  /**
   * Executes a WMI class method. By default, methods run synchronously.
   *
   * @return
   * @throws WmiException
   */
  public WmiObject execMethod(String objectPathString, String methodNameString, WmiObject inParamsObject, WmiObject outParamsObject) throws WmiException
  {
    //
    // Sort parameters to make sure that their actual order is the same as their physical one.
    //
    List<SWbemProperty> inParameterProperties = inParamsObject.propertiesOrderedByIdQualifier();
    // A null out-parameter object gives an empty list, so no out slots are added and null is
    // returned.
    List<SWbemProperty> outParameterProperties = outParamsObject == null ? new LinkedList<SWbemProperty>() : outParamsObject.propertiesOrderedByIdQualifier();

    //
    // Out parameters appear after all in parameters of the ExecMethod method.
    //
    JIVariant[] params = new JIVariant[inParameterProperties.size() + outParameterProperties.size()];

    for (int i = 0; i < inParameterProperties.size(); i++)
    {
      SWbemProperty eachProperty = inParameterProperties.get(i);
      params[i] = eachProperty.getValue().getJIVariant();
    }

    for (int i = 0; i < outParameterProperties.size(); i++)
    {
      SWbemProperty eachProperty = outParameterProperties.get(i);
      // Out slots are typed from the current value's class, so each out property needs a value
      // before the call.
      params[inParameterProperties.size() + i] = JIVariant.OUTPARAMforType(eachProperty.getValue().getObject().getClass(), false);
    }

    WmiVariant[] output = getObject(objectPathString).callMethodA(methodNameString, params);

    for (int i = 0; i < outParameterProperties.size(); i++)
    {
      SWbemProperty eachProperty = outParameterProperties.get(i);
      // Outputs are read from the end of the array backwards; with two out parameters,
      // output[len-1] goes to the first and output[len-2] to the second.
      eachProperty.setValue(output[output.length - i - 1]);
    }

    return outParamsObject;
  }

}
