// Stand-in for the DiscoveryUtils class of the BACnet4J stack (not served by any registry): reading
// what a remote device tells about itself.
package com.serotonin.bacnet4j.util;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.ServicesSupported;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;

public class DiscoveryUtils
{
  /**
   * Reads the name and the services supported of the remote device into it.
   */
  public static void getExtendedDeviceInformation(LocalDevice localDevice, RemoteDevice remoteDevice) throws BACnetException
  {
    Encodable name = RequestUtils.sendReadPropertyAllowNull(localDevice, remoteDevice, remoteDevice.getObjectIdentifier(), PropertyIdentifier.objectName);
    if (name != null)
    {
      remoteDevice.setName(name.toString());
    }
    Encodable services = RequestUtils.sendReadPropertyAllowNull(localDevice, remoteDevice, remoteDevice.getObjectIdentifier(), PropertyIdentifier.protocolServicesSupported);
    remoteDevice.setServicesSupported(services instanceof ServicesSupported ? (ServicesSupported) services : new ServicesSupported());
  }
}
