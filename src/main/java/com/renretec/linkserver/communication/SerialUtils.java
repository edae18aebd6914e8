/*
 * Lists the serial ports known to the gnu.io library as a sorted map whose key and value are both
 * the port name.
 */
package com.renretec.linkserver.communication;

import com.renretec.aggregate.common.Log;

import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import gnu.io.CommPortIdentifier;

/**
 * Serial ports of the machine the server runs on.
 */
public class SerialUtils
{
  /**
   * The names of the serial ports, each mapped to itself (as selection values); empty where the
   * serial communication library is not available.
   */
  public static Map<Object, String> getSerialPorts()
  {
    // The TreeMap keeps ports in string order, e.g. COM1, COM10, COM2.
    Map<Object, String> ports = new TreeMap<Object, String>();
    
    // Throwable, not only Exception, is caught because a missing native part surfaces as an Error
    // such as UnsatisfiedLinkError.
    try
    {
      Enumeration identifiers = CommPortIdentifier.getPortIdentifiers();
      while (identifiers.hasMoreElements())
      {
        CommPortIdentifier identifier = (CommPortIdentifier) identifiers.nextElement();
        // Parallel ports and other port types are skipped.
        if (identifier.getPortType() == CommPortIdentifier.PORT_SERIAL)
        {
          ports.put(identifier.getName(), identifier.getName());
        }
      }
    }
    catch (Throwable th)
    {
      // The library's native part may be missing on this machine: no ports then
      Log.CORE.debug("Serial ports not available: " + th);
    }
    
    return ports;
  }
}
