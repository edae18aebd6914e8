/*
 * Converts two bacnet4j structures with an optional member left out into DataTables through the
 * converters' INSTANCE and FORMAT. It checks that the fields that are present still come through.
 * One test omits the COV increment of a subscription. The other uses a log record whose LogData
 * holds only a time change.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import static org.junit.Assert.assertEquals;

import com.renretec.aggregate.common.datatable.DataTable;
import com.serotonin.bacnet4j.type.constructed.CovSubscription;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.constructed.LogData;
import com.serotonin.bacnet4j.type.constructed.LogMultipleRecord;
import com.serotonin.bacnet4j.type.constructed.ObjectPropertyReference;
import com.serotonin.bacnet4j.type.constructed.Recipient;
import com.serotonin.bacnet4j.type.constructed.RecipientProcess;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

import org.junit.Test;

public class TestOptionalBacnetFields
{
  @Test
  public void testSubscriptionWithoutCovIncrement()
  {
    ObjectIdentifier input = new ObjectIdentifier(ObjectType.binaryInput, 3);
    // The last constructor argument, the COV increment, is null, so the conversion must cope with
    // it missing. The time remaining of 60 is the value read back below.
    CovSubscription subscription = new CovSubscription(new RecipientProcess(new Recipient(new ObjectIdentifier(ObjectType.device, 7)), new UnsignedInteger(1)),
        new ObjectPropertyReference(input, PropertyIdentifier.presentValue), new Boolean(false), new UnsignedInteger(60), null);
    
    DataTable table = FCCovSubscription.INSTANCE.toTable(subscription, FCCovSubscription.FORMAT);
    
    assertEquals(60L, table.rec().getLong(FCCovSubscription.V_TIME_REMAINING).longValue());
  }
  
  @Test
  public void testLogRecordHoldingOnlyTimeChange()
  {
    // Both leading LogData arguments are null and only the Real time change of 2.5 is set.
    LogMultipleRecord record = new LogMultipleRecord(new DateTime(123412341234L), new LogData(null, null, new Real(2.5f)));
    
    DataTable table = FCLogMultipleRecord.INSTANCE.toTable(record, FCLogMultipleRecord.FORMAT);
    
    // A delta of 0 works because 2.5 is exact as a float.
    assertEquals(2.5f, table.rec().getFloat(FCLogMultipleRecord.V_TIME_CHANGE), 0f);
    // With no log status or entries given, the nested log data table must exist but hold zero
    // records.
    assertEquals(0, table.rec().getDataTable(FCLogMultipleRecord.V_LOG_DATA).getRecordCount().intValue());
  }
}
