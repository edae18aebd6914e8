/*
 * Extends the change-of-value subscription function to watch one property of an object, producing
 * a bacnet4j SubscribeCOVPropertyRequest. Its input format is cloned from SubscribeCOV, so it
 * inherits the subscribe, process, object, notification and lifetime fields with their hide
 * bindings, and adds a monitored property reference and a COV increment. createRequest repeats the
 * parent's field reading rather than calling it, then adds the property reference and increment
 * before logging and building the request.
 */
package com.renretec.linkserver.plugin.device.bacnet.functions;

import com.serotonin.bacnet4j.service.confirmed.ConfirmedRequestService;
import com.serotonin.bacnet4j.service.confirmed.SubscribeCOVPropertyRequest;
import com.serotonin.bacnet4j.type.constructed.PropertyReference;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.bacnet.BacnetUtils;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCObjectIdentifier;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCPropertyReference;

public class SubscribeCOVProperty extends SubscribeCOV
{
  public static final String FIF_MONITORED_PROPERTY_IDENTIFIER = "monitoredPropertyIdentifier";
  public static final String FIF_COV_INCREMENT = "covIncrement";
  
  /**
   * This static field hides SubscribeCOV.FIFT, and getInputFormat returns this copy so the extra
   * fields appear only for this function.
   */
  public static final TableFormat FIFT = SubscribeCOV.FIFT.clone();
  
  static
  {
    // The default property reference is objectName with a null array index, converted to a table
    // with FCPropertyReference.FORMAT.
    final DataTable defPropertyReference = FCPropertyReference.INSTANCE.toTable(new PropertyReference(PropertyIdentifier.objectName, null), FCPropertyReference.FORMAT);
    
    FIFT.addFields(
        FieldFormat.create(FIF_MONITORED_PROPERTY_IDENTIFIER, 'T', BacnetUtils.toDescription(FIF_MONITORED_PROPERTY_IDENTIFIER), defPropertyReference),
        FieldFormat.create(FIF_COV_INCREMENT, 'F', "COV Increment")
    );
  }
  
  @Override
  public TableFormat getInputFormat()
  {
    return FIFT;
  }

  @Override
  public int getServiceIndex()
  {
    return 38;
  }

  @Override
  public String getName()
  {
    return "subscribeCOVProperty";
  }

  @Override
  protected ConfirmedRequestService createRequest(DataRecord requestParameters)
  {
    // The first five values are read exactly as in SubscribeCOV.createRequest, including null
    // notification flag and lifetime when unsubscribing.
    final Boolean subscribe = requestParameters.getBoolean(FIF_SUBSCRIBE);
    final UnsignedInteger subscriberProcessIdentifier = new UnsignedInteger(requestParameters.getLong(FIF_SUBSCRIBER_PROCESS_IDENTIFIER));
    final ObjectIdentifier monitoredObjectIdentifier =  FCObjectIdentifier.INSTANCE.toBean(requestParameters.getDataTable(FIF_MONITORED_OBJECT_IDENTIFIER));
    final com.serotonin.bacnet4j.type.primitive.Boolean issueConfirmedNotifications = subscribe ? new com.serotonin.bacnet4j.type.primitive.Boolean(requestParameters.getBoolean(FIF_ISSUE_CONFIRMED_NOTIFICATIONS)) : null;
    final UnsignedInteger lifetime = subscribe ? new UnsignedInteger(requestParameters.getLong(FIF_LIFETIME)) : null;
    final PropertyReference monitoredPropertyIdentifier = FCPropertyReference.INSTANCE.toBean(requestParameters.getDataTable(FIF_MONITORED_PROPERTY_IDENTIFIER));
    // Unlike the flag and lifetime, the property reference and COV increment are sent whether
    // subscribing or not, with the increment read as a float and wrapped in Real.
    final Real covIncrement = new Real(requestParameters.getFloat(FIF_COV_INCREMENT));
    
    logFunctionCall(subscriberProcessIdentifier, monitoredObjectIdentifier, issueConfirmedNotifications, lifetime, monitoredPropertyIdentifier, covIncrement);
    
    return new SubscribeCOVPropertyRequest(subscriberProcessIdentifier, monitoredObjectIdentifier, issueConfirmedNotifications, lifetime, monitoredPropertyIdentifier, covIncrement);
  }

}
