/*
 * Builds a change-of-value subscription request from the input record. The static block defines
 * the form: a subscribe flag defaulting to true, the subscriber process identifier as key field,
 * the monitored object identifier, a confirmed-notification flag defaulting to false, and a
 * lifetime edited as a period, with the last two hidden while subscribe is off. createRequest
 * reads these fields, sends null for the two subscribe-only fields when unsubscribing, logs the
 * call and returns a SubscribeCOVRequest.
 */
package com.renretec.linkserver.plugin.device.bacnet.functions;

import com.serotonin.bacnet4j.service.confirmed.ConfirmedRequestService;
import com.serotonin.bacnet4j.service.confirmed.SubscribeCOVRequest;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.bacnet.BacnetUtils;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCObjectIdentifier;

public class SubscribeCOV extends DriverFunction
{

  public static final String NAME = "subscribeCOV";
  
  public static final String FIF_SUBSCRIBE = "subscribe";
  public static final String FIF_SUBSCRIBER_PROCESS_IDENTIFIER = "subscriberProcessIdentifier";
  public static final String FIF_MONITORED_OBJECT_IDENTIFIER = "monitoredObjectIdentifier";
  public static final String FIF_ISSUE_CONFIRMED_NOTIFICATIONS = "issueConfirmedNotifications";
  public static final String FIF_LIFETIME = "lifetime";
  
  /**
   * Shared by every instance, and cloned by SubscribeCOVProperty as the base of its own form.
   */
  public static final TableFormat FIFT = new TableFormat(1, 1);
  
  static
  {
    FIFT.addFields(
        FieldFormat.create(FIF_SUBSCRIBE, 'B', "Subscribe/Unsubscribe", true),
        FieldFormat.create(FIF_SUBSCRIBER_PROCESS_IDENTIFIER, 'L', BacnetUtils.toDescription(FIF_SUBSCRIBER_PROCESS_IDENTIFIER)).setKeyField(true),
        FieldFormat.create(FIF_MONITORED_OBJECT_IDENTIFIER, 'T', BacnetUtils.toDescription(FIF_MONITORED_OBJECT_IDENTIFIER), FCObjectIdentifier.DEF_TABLE),
        FieldFormat.create(FIF_ISSUE_CONFIRMED_NOTIFICATIONS, 'B', BacnetUtils.toDescription(FIF_ISSUE_CONFIRMED_NOTIFICATIONS), false),
        FieldFormat.create(FIF_LIFETIME, 'L', BacnetUtils.toDescription(FIF_LIFETIME)).setEditor("period")
    );
    // These two bindings hide the fields that createRequest ignores when subscribe is false.
    FIFT.addBinding(FIF_ISSUE_CONFIRMED_NOTIFICATIONS+"#hidden", "!{subscribe}");
    FIFT.addBinding(FIF_LIFETIME+"#hidden", "!{subscribe}");
  }

  @Override
  public TableFormat getInputFormat()
  {
    return FIFT;
  }

  @Override
  public int getServiceIndex()
  {
    return 5;
  }

  @Override
  public String getName()
  {
    return NAME;
  }

  @Override
  protected ConfirmedRequestService createRequest(DataRecord requestParameters)
  {
    final Boolean subscribe = requestParameters.getBoolean(FIF_SUBSCRIBE);
    // The process identifier and monitored object are read on every call, whether subscribing or
    // unsubscribing.
    final UnsignedInteger subscriberProcessIdentifier = new UnsignedInteger(requestParameters.getLong(FIF_SUBSCRIBER_PROCESS_IDENTIFIER));
    final ObjectIdentifier monitoredObjectIdentifier =  FCObjectIdentifier.INSTANCE.toBean(requestParameters.getDataTable(FIF_MONITORED_OBJECT_IDENTIFIER));
    // When subscribe is false both values become null regardless of the form contents; for
    // example, subscribe false with lifetime 300 sends no lifetime and no notification flag.
    final com.serotonin.bacnet4j.type.primitive.Boolean issueConfirmedNotifications = subscribe ? new com.serotonin.bacnet4j.type.primitive.Boolean(requestParameters.getBoolean(FIF_ISSUE_CONFIRMED_NOTIFICATIONS)) : null;
    final UnsignedInteger lifetime = subscribe ? new UnsignedInteger(requestParameters.getLong(FIF_LIFETIME)) : null;
    
    logFunctionCall(subscriberProcessIdentifier, monitoredObjectIdentifier, issueConfirmedNotifications, lifetime);
    
    return new SubscribeCOVRequest(subscriberProcessIdentifier, monitoredObjectIdentifier, issueConfirmedNotifications, lifetime);
  }

}
