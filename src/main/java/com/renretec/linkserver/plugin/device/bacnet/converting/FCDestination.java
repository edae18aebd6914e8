/*
 * Converts a bacnet4j Destination to a one-record table and back. Most fields hold nested tables
 * built by other converters: FCBitString builds valid days and transitions, FCTime builds the two
 * times, and FCRecipient builds the recipient. Process identifier and the confirmed flag are plain
 * fields. toBean reverses each nested conversion and passes the results to the Destination
 * constructor in field order.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.DaysOfWeek;
import com.serotonin.bacnet4j.type.constructed.Destination;
import com.serotonin.bacnet4j.type.constructed.EventTransitionBits;
import com.serotonin.bacnet4j.type.constructed.Recipient;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCDestination extends BacnetFormatConverter<Destination> {

  public static final String V_VALID_DAYS = "validDays";
  public static final String V_FROM_TIME = "fromTime";
  public static final String V_TO_TIME = "toTime";
  public static final String V_RECIPIENT = "recipient";
  public static final String V_PROCESS_IDENTIFIER = "processIdentifier";
  public static final String V_ISSUE_CONFIRMED_NOTIFICATIONS = "issueConfirmedNotifications";
  public static final String V_TRANSITIONS = "transitions";

  /**
   * Declared above the static block because static initializers run in text order and the block
   * reads these formats. Declared later, they would still be null there.
   */
  public static final TableFormat FORMAT_VALID_DAYS = FCBitString.INSTANCE.formatFor(DaysOfWeek.class, V_VALID_DAYS, desc(V_VALID_DAYS));

  public static final TableFormat FORMAT_TRANSITIONS = FCBitString.INSTANCE.formatFor(EventTransitionBits.class, V_TRANSITIONS, desc(V_TRANSITIONS));

  public static TableFormat FORMAT = new TableFormat(1, 1);

  static {
    // Each nested field gets a default table: no valid days, 00:00 for both times, device 0 as
    // recipient, and all three transition bits set.
    FORMAT.addField('T', V_VALID_DAYS, desc(V_VALID_DAYS), FCBitString.INSTANCE.toTable(new DaysOfWeek(), FORMAT_VALID_DAYS));
    FORMAT.addField('T', V_FROM_TIME,  desc(V_FROM_TIME),  FCTime.INSTANCE.toTable(new Time(0, 0, 0, 0)));
    FORMAT.addField('T', V_TO_TIME,    desc(V_TO_TIME),    FCTime.INSTANCE.toTable(new Time(0, 0, 0, 0)));
    FORMAT.addField('T', V_RECIPIENT,  desc(V_RECIPIENT),  FCRecipient.INSTANCE.toTable(new Recipient(new ObjectIdentifier(ObjectType.device, 0))));
    // Stored as long because an unsigned 32-bit identifier can exceed int's range; toBean wraps it
    // back into UnsignedInteger.
    FORMAT.addField('L', V_PROCESS_IDENTIFIER, desc(V_PROCESS_IDENTIFIER));
    FORMAT.addField('B', V_ISSUE_CONFIRMED_NOTIFICATIONS, desc(V_ISSUE_CONFIRMED_NOTIFICATIONS));
    FORMAT.addField('T', V_TRANSITIONS, desc(V_TRANSITIONS), FCBitString.INSTANCE.toTable(new EventTransitionBits(true, true, true), FORMAT_TRANSITIONS));
  }

  public static final FCDestination INSTANCE = new FCDestination();

  public FCDestination() {
    super(Destination.class);
  }

  @Override
  public TableFormat formatFor(Class<? extends Destination> encodableClass, String name, String description) {
    return FORMAT;
  }

  @Override
  public DataTable toTable(Destination value, TableFormat format) {
    DataRecord rec = new DataRecord(format);
    // Converted with FORMAT_VALID_DAYS so the nested table has the same layout as the field's
    // default.
    rec.setValue(V_VALID_DAYS, FCBitString.INSTANCE.toTable(value.getValidDays(), FORMAT_VALID_DAYS));
    rec.setValue(V_FROM_TIME, FCTime.INSTANCE.toTable(value.getFromTime()));
    rec.setValue(V_TO_TIME, FCTime.INSTANCE.toTable(value.getToTime()));
    rec.setValue(V_RECIPIENT, FCRecipient.INSTANCE.toTable(value.getRecipient()));
    rec.setValue(V_PROCESS_IDENTIFIER, value.getProcessIdentifier().longValue());
    rec.setValue(V_ISSUE_CONFIRMED_NOTIFICATIONS, value.getIssueConfirmedNotifications().booleanValue());
    rec.setValue(V_TRANSITIONS, FCBitString.INSTANCE.toTable(value.getTransitions()));
    return rec.wrap();
  }

  @Override
  public Destination toBean(DataTable table) {
     DataRecord rec = table.rec();
     // The casts rely on FCBitString.toBean producing the matching bit-string subclass for each
     // nested table.
     return new Destination((DaysOfWeek) FCBitString.INSTANCE.toBean(rec.getDataTable(V_VALID_DAYS)),
       FCTime.INSTANCE.toBean(rec.getDataTable(V_FROM_TIME)),
       FCTime.INSTANCE.toBean(rec.getDataTable(V_TO_TIME)),
       FCRecipient.INSTANCE.toBean(rec.getDataTable(V_RECIPIENT)),
       new UnsignedInteger(rec.getLong(V_PROCESS_IDENTIFIER)),
       new com.serotonin.bacnet4j.type.primitive.Boolean(rec.getBoolean(V_ISSUE_CONFIRMED_NOTIFICATIONS)),
       (EventTransitionBits) FCBitString.INSTANCE.toBean(rec.getDataTable(V_TRANSITIONS)));
  }

}
