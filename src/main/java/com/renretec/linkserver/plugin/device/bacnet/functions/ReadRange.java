/*
 * Defines a read-range driver function that adds range settings to the read-property input form
 * and turns a filled-in record into a bacnet4j ReadRangeRequest. The static block copies the
 * parent's input format, adds the range type, count, reference index and reference time fields,
 * and binds visibility so that only the reference field for the chosen range type is shown.
 * createRequest decodes the object, property and optional array index, then builds a ByPosition,
 * BySequenceNumber or ByTime range from rangeType, logs the call and returns the request.
 */
package com.renretec.linkserver.plugin.device.bacnet.functions;

import com.serotonin.bacnet4j.service.confirmed.ConfirmedRequestService;
import com.serotonin.bacnet4j.service.confirmed.ReadRangeRequest;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.SignedInteger;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.bacnet.BacnetUtils;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCDateTime;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCEnumerated;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCObjectIdentifier;

import java.util.HashMap;

public class ReadRange extends ReadProperty
{
  
  public static final String FIF_RANGE_TYPE = "rangeType";
  public static final String FIF_COUNT = "count";
  public static final String FIF_REFERENCE_INDEX = "referenceIndex";
  public static final String FIF_REFERENCE_TIME = "referenceTime";
  
  public static final int POSITION = 0;
  public static final int SEQUENCE_NUMBER = 1;
  public static final int TIME = 2;
  
  /**
   * Starts from a clone of the parent's format, so the range fields are added after the object,
   * property and array index fields that createRequest also reads.
   */
  public static final TableFormat FIFT = ReadProperty.FIFT.clone();
  
  static
  {
    // Keys are the range-type constants and values are the labels offered in the rangeType
    // selection list, so the stored field value is the int constant itself.
    final HashMap<Object, String> rangeTypes = new HashMap<Object, String>()
    {
      {
        put(POSITION, "By Position");
        put(SEQUENCE_NUMBER, "By Sequence Number");
        put(TIME, "By Time");
      }
    };
    
    FIFT.addFields(
        FieldFormat.create(FIF_RANGE_TYPE, 'I', BacnetUtils.toDescription(FIF_RANGE_TYPE)).setSelectionValues(rangeTypes),
        FieldFormat.create(FIF_COUNT, 'L', BacnetUtils.toDescription(FIF_COUNT)),
        FieldFormat.create(FIF_REFERENCE_INDEX, 'L', BacnetUtils.toDescription(FIF_REFERENCE_INDEX)),
        FieldFormat.create(FIF_REFERENCE_TIME, 'T',  BacnetUtils.toDescription(FIF_REFERENCE_TIME), FCDateTime.INSTANCE.toTable(new DateTime()))
    );
    
    // With rangeType 2 (TIME) the index field is hidden, and the next binding hides the time field
    // for every other value, so exactly one reference field is visible at a time.
    FIFT.addBinding(FIF_REFERENCE_INDEX + "#hidden", "{rangeType} ==2");
    FIFT.addBinding(FIF_REFERENCE_TIME + "#hidden", "{rangeType} !=2");
  }
  
  @Override
  public TableFormat getInputFormat()
  {
    return FIFT;
  }

  @Override
  public int getServiceIndex()
  {
    return 35;
  }

  @Override
  public String getName()
  {
    return "readRange";
  }

  @Override
  protected ConfirmedRequestService createRequest(DataRecord requestParameters)
  {
    final ObjectIdentifier objectIdentifier = FCObjectIdentifier.INSTANCE.toBean(requestParameters.getDataTable(FIF_OBJECT_IDENTIFIER));
    final PropertyIdentifier propertyIdentifier = (PropertyIdentifier)FCEnumerated.INSTANCE.toBean(requestParameters.getDataTable(FIF_PROPERTY_IDENTIFIER));
    // The array index is optional: an empty field becomes null and is passed on as null.
    final UnsignedInteger propertyArrayIndex = requestParameters.getLong(FIF_PROPERTY_ARRAY_INDEX) != null ?
      new UnsignedInteger(requestParameters.getLong(FIF_PROPERTY_ARRAY_INDEX)) : null;
    
    final Integer rangeType = requestParameters.getInt(FIF_RANGE_TYPE);
    
    // The position and sequence-number branches read the same index and count fields and differ
    // only in the range class they build.
    if (rangeType == POSITION)
    {
      final Long _referenceIndex = requestParameters.getLong(FIF_REFERENCE_INDEX);
      // A missing reference index is passed to the range as null rather than as zero.
      final UnsignedInteger referenceIndex = _referenceIndex == null ? null : new UnsignedInteger(_referenceIndex);
      final SignedInteger count = new SignedInteger(requestParameters.getLong(FIF_COUNT));
      
      final ReadRangeRequest.ByPosition sequence = new ReadRangeRequest.ByPosition(referenceIndex, count);
      logFunctionCall(objectIdentifier, propertyIdentifier, propertyArrayIndex, sequence);
      return new ReadRangeRequest(objectIdentifier, propertyIdentifier, propertyArrayIndex, sequence);
    }
    
    // Any rangeType that is neither 0 nor 1 skips this branch and is sent as a by-time read; for
    // example, rangeType 5 builds a ByTime range.
    if (rangeType == SEQUENCE_NUMBER)
    {
      final Long _referenceIndex = requestParameters.getLong(FIF_REFERENCE_INDEX);
      final UnsignedInteger referenceIndex = _referenceIndex == null ? null : new UnsignedInteger(_referenceIndex);
      final SignedInteger count = new SignedInteger(requestParameters.getLong(FIF_COUNT));
      
      final ReadRangeRequest.BySequenceNumber sequence = new ReadRangeRequest.BySequenceNumber(referenceIndex, count);
      logFunctionCall(objectIdentifier, propertyIdentifier, propertyArrayIndex, sequence);
      return new ReadRangeRequest(objectIdentifier, propertyIdentifier, propertyArrayIndex, sequence);
    }
    
    // The reference time table is converted back into a bacnet4j DateTime by the same converter
    // that supplied the field's default.
    final DateTime referenceDate = FCDateTime.INSTANCE.toBean(requestParameters.getDataTable(FIF_REFERENCE_TIME));
    final SignedInteger count = new SignedInteger(requestParameters.getLong(FIF_COUNT));
    
    final ReadRangeRequest.ByTime sequence = new ReadRangeRequest.ByTime(referenceDate, count);
    logFunctionCall(objectIdentifier, propertyIdentifier, propertyArrayIndex, sequence);
    
    return new ReadRangeRequest(objectIdentifier, propertyIdentifier, propertyArrayIndex, sequence);
  }
}
