// Stand-in for the LocalDevice class of the BACnet4J stack (not served by any registry): this side
// of a BACnet network, on BACnet/IP (UDP) or on an MS/TP serial line. The stand-in has no BACnet
// network: it starts and stops, but finding a device or sending a request fails with a
// BACnetException saying so, and callers take their error path.
package com.serotonin.bacnet4j;

import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.service.acknowledgement.AcknowledgementService;
import com.serotonin.bacnet4j.service.confirmed.ConfirmedRequestService;
import com.serotonin.bacnet4j.type.constructed.Address;

public class LocalDevice
{
  public static final int DEFAULT_PORT = 0xBAC0;
  
  private final int deviceId;
  private final String network;
  
  private boolean initialized;
  private int timeout = 6000;
  private int retries = 2;
  
  /**
   * A device on BACnet/IP, bound to the local address (null for all) and UDP port.
   */
  public LocalDevice(int deviceId, String bindAddress, int port)
  {
    this.deviceId = deviceId;
    this.network = "BACnet/IP " + (bindAddress != null ? bindAddress : "0.0.0.0") + ":" + port;
  }
  
  /**
   * A device on an MS/TP line of the serial port.
   */
  public LocalDevice(int deviceId, String commPortId, int baudRate, byte thisStationId, int retryCount)
  {
    this.deviceId = deviceId;
    this.network = "BACnet MS/TP " + commPortId + " " + baudRate + " baud, station " + (thisStationId & 0xff);
    this.retries = retryCount;
  }
  
  public int getDeviceId()
  {
    return deviceId;
  }
  
  public void initialize() throws Exception
  {
    // This only sets the flag and never fails, unlike BACnet4J, whose initialize opens the network
    // transport and throws when it cannot.
    initialized = true;
  }
  
  public void terminate()
  {
    initialized = false;
  }
  
  public boolean isInitialized()
  {
    return initialized;
  }
  
  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
  }
  
  public void setRetries(int retries)
  {
    this.retries = retries;
  }
  
  private BACnetException noNetwork(String what)
  {
    return new BACnetException(what + ": no BACnet network is available on " + network + " (timeout " + timeout + " ms, " + retries + " retries)");
  }
  
  private void checkInitialized() throws BACnetException
  {
    if (!initialized)
    {
      throw new BACnetException("Local device is not initialized");
    }
  }
  
  /**
   * The device of the instance number at the address (null address: anywhere on the network).
   */
  public RemoteDevice findRemoteDevice(Address address, int deviceInstance) throws BACnetException
  {
    checkInitialized();
    throw noNetwork("Device " + deviceInstance + (address != null ? " at " + address : "") + " not found");
  }
  
  public AcknowledgementService send(RemoteDevice device, ConfirmedRequestService request) throws BACnetException
  {
    checkInitialized();
    throw noNetwork("No answer from " + device + " to " + request);
  }
}
