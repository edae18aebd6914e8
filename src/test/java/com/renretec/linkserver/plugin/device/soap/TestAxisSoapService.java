/*
 * Builds a WSDL definition in memory with one service holding two ports, each bound to its own
 * binding with a single operation. It then checks that the operation names keyed by
 * AxisSoapService.getOperationsByName cover both ports, with null as the second constructor
 * argument.
 */
package com.renretec.linkserver.plugin.device.soap;

import java.util.Arrays;
import java.util.HashSet;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Operations that a WSDL service offers through its ports.
 */
public class TestAxisSoapService
{
  @Test
  public void testOperationsOfEveryPort() throws Exception
  {
    Definition definition = WSDLFactory.newInstance().newDefinition();
    Service service = definition.createService();
    service.setQName(new QName("urn:test", "Weather"));
    // Each pass makes a separate binding and port, so the two operations only meet at the service
    // level; for example, port "Alerts" carries "getAlerts".
    for (String name : new String[] { "Forecast", "Alerts" })
    {
      BindingOperation operation = definition.createBindingOperation();
      operation.setName("get" + name);
      Binding binding = definition.createBinding();
      binding.addBindingOperation(operation);
      Port port = definition.createPort();
      port.setName(name);
      port.setBinding(binding);
      service.addPort(port);
    }
    // The keys are compared as sets, so their order is irrelevant, but a missing, extra or
    // misnamed operation fails.
    assertEquals(new HashSet<>(Arrays.asList("getForecast", "getAlerts")), new AxisSoapService(service, null).getOperationsByName().keySet());
  }
}
