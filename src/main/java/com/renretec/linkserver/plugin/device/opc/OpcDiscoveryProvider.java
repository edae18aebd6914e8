/*
 * Connects the OPC driver to the discovery framework. It offers one service definition and defines
 * no discovery settings of its own. When a service is configured it writes the chosen parameters
 * into the device's connectionProperties, and it creates devices whose host is the discovered
 * address.
 */
package com.renretec.linkserver.plugin.device.opc;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.discovery.AbstractDiscoveryProvider;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class OpcDiscoveryProvider extends AbstractDiscoveryProvider
{
  public OpcDiscoveryProvider (DeviceDriver driver)
  {
    super (driver);
  }
  
  @Override
  public List <DiscoverableServiceDefinition> getAvailableServices ()
  {
    List <DiscoverableServiceDefinition> list = new LinkedList <DiscoverableServiceDefinition> ();
    list.add (new OpcDiscoverableServiceDefinition (this));
    return list;
  }
  
  @Override
  public Collection <VariableDefinition> getDiscoverySettingsVariableDefinitions ()
  {
    // No extra settings variables are defined; this returns null, not an empty collection.
    return null;
  }
  
  @Override
  public void configureService (String serviceId, boolean enable, DeviceContext deviceContext, DataTable parameters, CallerController callerController) throws ContextException
  {
    // Disabling the service sets genericProperties.suspend to the inverse of enable; the given
    // parameters replace the connection settings.
    deviceContext.setVariableField ("genericProperties", "suspend", !enable, callerController);
    deviceContext.setVariable ("connectionProperties", callerController, parameters);
  }
  
  @Override
  public DeviceContext createDevice (String username, String deviceName, String descriptionString, String address, CallerController caller) throws ContextException
  {
    DefaultDeviceContext dc = Server.getDeviceManager ().create (username, deviceName, descriptionString, getDriver ());
    // The value array holds only the address, and host is the first field of the connection
    // format.
    dc.setVariable ("connectionProperties", caller, new Object [] { address });
    
    return dc;
  }
}
