/*
 * Converts BACnet COV subscriptions to and from a one-record data table whose format is built once
 * when the class loads. toTable splits the subscription's recipient process into a nested
 * recipient table and a process id. It nests the monitored property reference through its own
 * converter and copies the flag, time remaining and optional increment as plain values. toBean
 * reads the same field names back to rebuild the subscription, so both directions must agree on
 * names and value types.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.CovSubscription;
import com.serotonin.bacnet4j.type.constructed.ObjectPropertyReference;
import com.serotonin.bacnet4j.type.constructed.Recipient;
import com.serotonin.bacnet4j.type.constructed.RecipientProcess;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCCovSubscription extends BacnetFormatConverter<CovSubscription> {

  public static final String V_COV_INCREMENT                    = "covIncrement";
  public static final String V_ISSUE_CONFIRMED_NOTIFICATIONS   = "issueConfirmedNotifications";
  public static final String V_MONITORED_PROPERTY_REFERENCE    = "monitoredPropertyReference";
  public static final String V_RECIPIENT                        = "recipient";
  public static final String V_RECIPIENT_PROCESS_IDENTIFIER    = "recipientProcessIdentifier";
  public static final String V_TIME_REMAINING                  = "timeRemaining";
  
  /**
   * Shared by every conversion. The static block below fills in its fields before INSTANCE is
   * created.
   */
  public static TableFormat FORMAT = new TableFormat(1, 1);
  static {
    // These device-0 placeholders only serve as default values for the nested table fields.
    ObjectPropertyReference defObjectPropertyReference = new ObjectPropertyReference(new ObjectIdentifier(ObjectType.device, 0), PropertyIdentifier.objectName);
    Recipient defObjectIdentifier = new Recipient(new ObjectIdentifier(ObjectType.device, 0));
    
    // A nested table field takes a converted default table as its last argument. So FCRecipient
    // and FCObjectPropertyReference must be usable, with their INSTANCE set, while this class is
    // still initialising.
    FORMAT.addField('T', V_RECIPIENT, desc(V_RECIPIENT), FCRecipient.INSTANCE.toTable(defObjectIdentifier));
    FORMAT.addField('L', V_RECIPIENT_PROCESS_IDENTIFIER, desc(V_RECIPIENT_PROCESS_IDENTIFIER));
    FORMAT.addField('T', V_MONITORED_PROPERTY_REFERENCE, desc(V_MONITORED_PROPERTY_REFERENCE), FCObjectPropertyReference.INSTANCE.toTable(defObjectPropertyReference));
    FORMAT.addField('B', V_ISSUE_CONFIRMED_NOTIFICATIONS, desc(V_ISSUE_CONFIRMED_NOTIFICATIONS));
    FORMAT.addField('L', V_TIME_REMAINING, desc(V_TIME_REMAINING));
    FORMAT.addField('F', V_COV_INCREMENT, desc(V_COV_INCREMENT));
  }

  /**
   * Declared after the static block, so FORMAT already has all six fields when this instance is
   * built.
   */
  public static final FCCovSubscription INSTANCE = new FCCovSubscription();
  
  public FCCovSubscription() {
    super(CovSubscription.class);
  }

  @Override
  public TableFormat formatFor(Class<? extends CovSubscription> valueClass, String name, String description) {
    // Ignores its arguments and returns the same FORMAT for every subscription class, name and
    // description.
    return FORMAT;
  }

  @Override
  public DataTable toTable(CovSubscription value, TableFormat format) {
    // The record uses the caller's format, so that format must contain every field name set below.
    DataRecord rec = new DataRecord(format);
    
    // getRecipient returns the RecipientProcess; only its inner recipient goes into the nested
    // table here.
    rec.setValue(V_RECIPIENT, FCRecipient.INSTANCE.toTable(value.getRecipient().getRecipient()));
    // Recipient and process id come from the one RecipientProcess and are stored as two flat
    // fields; toBean joins them again.
    rec.setValue(V_RECIPIENT_PROCESS_IDENTIFIER, value.getRecipient().getProcessIdentifier().longValue());
    rec.setValue(V_MONITORED_PROPERTY_REFERENCE, FCObjectPropertyReference.INSTANCE.toTable(value.getMonitoredPropertyReference()));
    rec.setValue(V_ISSUE_CONFIRMED_NOTIFICATIONS, value.getIssueConfirmedNotifications().booleanValue());
    // Unsigned BACnet values are widened to long, which toBean turns back into UnsignedInteger.
    rec.setValue(V_TIME_REMAINING, value.getTimeRemaining().longValue());
    // covIncrement is optional; when it is absent the field keeps its default value.
    if (value.getCovIncrement() != null) {
      rec.setValue(V_COV_INCREMENT, value.getCovIncrement().floatValue());
    }
    
    return rec.wrap();
  }

  @Override
  public CovSubscription toBean(DataTable table) {
    DataRecord rec = table.rec();
    // Rebuilds the RecipientProcess from the two flat fields, in the same pairing toTable split
    // them.
    RecipientProcess recipientProcess = new RecipientProcess(FCRecipient.INSTANCE.toBean(rec.getDataTable(V_RECIPIENT)), new UnsignedInteger(rec.getLong(V_RECIPIENT_PROCESS_IDENTIFIER)));
  
    // The increment is always rebuilt as a Real from the field. A subscription stored without one
    // therefore comes back carrying the field's default value.
    return new CovSubscription(
        recipientProcess,     
        FCObjectPropertyReference.INSTANCE.toBean(rec.getDataTable(V_MONITORED_PROPERTY_REFERENCE)), 
        new com.serotonin.bacnet4j.type.primitive.Boolean(rec.getBoolean(V_ISSUE_CONFIRMED_NOTIFICATIONS)), 
        new UnsignedInteger(rec.getLong(V_TIME_REMAINING)), 
        new Real(rec.getFloat(V_COV_INCREMENT)));
  }

}
