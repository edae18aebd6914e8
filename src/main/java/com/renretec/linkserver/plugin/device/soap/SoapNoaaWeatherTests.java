/*
 * Integration tests against a public weather WSDL, checking that the builder finds exactly one
 * service with the expected name and namespace, and twelve operations. Each test builds its own
 * AxisSoapServiceBuilder, so the WSDL is fetched and parsed once per test and the remote host must
 * be reachable.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.linkserver.plugin.device.soap.testDoubles.FakeSoapConnectionProperties;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class SoapNoaaWeatherTests {
  private static String URL = "http://graphical.weather.gov/xml/DWMLgen/wsdl/ndfdXML.wsdl";

  @Test
  public void testGettingServices() throws Exception {
    SoapServiceBuilder builder = new AxisSoapServiceBuilder(new FakeSoapConnectionProperties(URL));
    Collection<? extends SoapService> services = builder.getServices();
    Assert.assertEquals(1, services.size());
    SoapService service = services.iterator().next();
    Assert.assertEquals("ndfdXML", service.getName().getLocalPart());
    // The expected namespace URI is the same string as the WSDL location held in URL.
    Assert.assertEquals("http://graphical.weather.gov/xml/DWMLgen/wsdl/ndfdXML.wsdl", service.getName().getNamespaceURI());
  }

  @Test
  public void testGettingOperations() throws Exception {
    SoapServiceBuilder builder = new AxisSoapServiceBuilder(new FakeSoapConnectionProperties(URL));
    Collection<? extends SoapService> services = builder.getServices();
    SoapService service = services.iterator().next();
    Collection<? extends SoapOperation> operations = service.getOperations();
    Assert.assertEquals(12, operations.size());
  }

}
