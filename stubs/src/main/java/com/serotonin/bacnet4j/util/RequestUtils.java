// Stand-in for the RequestUtils class of the BACnet4J stack (not served by any registry): reading
// properties of a remote device through the local device's requests.
package com.serotonin.bacnet4j.util;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.exception.ErrorAPDUException;
import com.serotonin.bacnet4j.service.acknowledgement.AcknowledgementService;
import com.serotonin.bacnet4j.service.acknowledgement.ReadPropertyAck;
import com.serotonin.bacnet4j.service.acknowledgement.ReadPropertyMultipleAck;
import com.serotonin.bacnet4j.service.confirmed.ReadPropertyMultipleRequest;
import com.serotonin.bacnet4j.service.confirmed.ReadPropertyRequest;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.PropertyReference;
import com.serotonin.bacnet4j.type.constructed.ReadAccessResult;
import com.serotonin.bacnet4j.type.constructed.ReadAccessSpecification;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RequestUtils
{
  /**
   * The value of one property; null when the device answers with an error.
   */
  public static Encodable sendReadPropertyAllowNull(LocalDevice localDevice, RemoteDevice remoteDevice, ObjectIdentifier oid, PropertyIdentifier pid) throws BACnetException
  {
    try
    {
      AcknowledgementService ack = localDevice.send(remoteDevice, new ReadPropertyRequest(oid, pid, null));
      return ack instanceof ReadPropertyAck ? ((ReadPropertyAck) ack).getValue() : null;
    }
    catch (ErrorAPDUException ex)
    {
      return null;
    }
  }
  
  /**
   * Reads all the properties: in one ReadPropertyMultiple request when the device supports it,
   * else one ReadProperty request each. A property the device refuses holds its BACnetError.
   */
  public static PropertyValues readProperties(LocalDevice localDevice, RemoteDevice remoteDevice, PropertyReferences references) throws BACnetException
  {
    PropertyValues values = new PropertyValues();
    
    if (remoteDevice.getServicesSupported() != null && remoteDevice.getServicesSupported().isReadPropertyMultiple())
    {
      List<ReadAccessSpecification> specs = new ArrayList<ReadAccessSpecification>();
      for (Map.Entry<ObjectIdentifier, List<PropertyReference>> en : references.getProperties().entrySet())
      {
        specs.add(new ReadAccessSpecification(en.getKey(), new SequenceOf<PropertyReference>(en.getValue())));
      }
      AcknowledgementService ack = localDevice.send(remoteDevice, new ReadPropertyMultipleRequest(new SequenceOf<ReadAccessSpecification>(specs)));
      if (ack instanceof ReadPropertyMultipleAck)
      {
        for (ReadAccessResult result : ((ReadPropertyMultipleAck) ack).getListOfReadAccessResults())
        {
          for (ReadAccessResult.Result r : result.getListOfResults())
          {
            values.add(result.getObjectIdentifier(), r.getPropertyIdentifier(), r.getPropertyArrayIndex(), r.getReadResult().getDatum());
          }
        }
      }
      return values;
    }
    
    for (Map.Entry<ObjectIdentifier, List<PropertyReference>> en : references.getProperties().entrySet())
    {
      for (PropertyReference ref : en.getValue())
      {
        try
        {
          AcknowledgementService ack = localDevice.send(remoteDevice, new ReadPropertyRequest(en.getKey(), ref.getPropertyIdentifier(), ref.getPropertyArrayIndex()));
          if (ack instanceof ReadPropertyAck)
          {
            values.add(en.getKey(), ref.getPropertyIdentifier(), ref.getPropertyArrayIndex(), ((ReadPropertyAck) ack).getValue());
          }
        }
        catch (ErrorAPDUException ex)
        {
          values.add(en.getKey(), ref.getPropertyIdentifier(), ref.getPropertyArrayIndex(), ex.getBACnetError());
        }
      }
    }
    return values;
  }
}
