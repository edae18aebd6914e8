/*
 * Builds a bacnet4j WritePropertyRequest from a record describing the target object, property,
 * optional array index, typed value and optional priority. The static block defines the form,
 * limits priority to 1 through 16 and binds the value field to an expression that calls
 * createDefaultValueFor with the chosen value type. createRequest decodes the identifiers, treats
 * empty index and priority fields as absent, loads the value type as a class to pick a converter
 * for the value table, and wraps a failed class lookup in a FunctionsException.
 */
package com.renretec.linkserver.plugin.device.bacnet.functions;

import com.serotonin.bacnet4j.service.confirmed.ConfirmedRequestService;
import com.serotonin.bacnet4j.service.confirmed.WritePropertyRequest;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.linkserver.plugin.device.bacnet.BacnetUtils;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCEnumerated;
import com.renretec.linkserver.plugin.device.bacnet.converting.FCObjectIdentifier;

import java.util.HashMap;

public class WriteProperty extends DriverFunction
{

  public static final String NAME = "writeProperty";
  
  public static final String FIF_OBJECT_IDENTIFIER = "objectIdentifier";
  public static final String FIF_PROPERTY_IDENTIFIER = "propertyIdentifier";
  public static final String FIF_PROPERTY_ARRAY_INDEX = "propertyArrayIndex";
  public static final String FIF_VALUE_TYPE = "valueType";
  public static final String FIF_VALUE = "value";
  public static final String FIF_PRIORITY = "priority";
  
  /**
   * Single input format shared by every instance of this function.
   */
  public static final TableFormat FIFT = new TableFormat(1, 1);
  
  static
  {
    FIFT.addFields(
        FieldFormat.create(FIF_OBJECT_IDENTIFIER, 'T', BacnetUtils.toDescription(FIF_OBJECT_IDENTIFIER), FCObjectIdentifier.DEF_TABLE),
        FieldFormat.create(FIF_PROPERTY_IDENTIFIER, 'T', BacnetUtils.toDescription(FIF_PROPERTY_IDENTIFIER), FCEnumerated.DEF_PROPERTY_IDENTIFIER_WO_SPECIALS),
        FieldFormat.create(FIF_PROPERTY_ARRAY_INDEX, 'L', BacnetUtils.toDescription(FIF_PROPERTY_ARRAY_INDEX), null, true),
        FieldFormat.create(FIF_VALUE_TYPE, 'S', BacnetUtils.toDescription(FIF_VALUE_TYPE)).setSelectionValues(CreateDefaultValueFor.BACNET_TYPES),
        FieldFormat.create(FIF_VALUE, 'T', BacnetUtils.toDescription(FIF_VALUE)),
        FieldFormat.create(FIF_PRIORITY, 'L', BacnetUtils.toDescription(FIF_PRIORITY), null, true).addValidator(new LimitsValidator(1, 16))
        );
    
    // The value field's content is bound to createDefaultValueFor evaluated with the selected
    // valueType, so the value table follows the chosen type.
    FIFT.addBinding(FIF_VALUE, "{.:createDefaultValueFor({valueType})}");
    
  }

  @Override
  public TableFormat getInputFormat()
  {
    return FIFT;
  }

  @Override
  public int getServiceIndex()
  {
    return 15;
  }

  @Override
  public String getName()
  {
    return NAME;
  }

  @Override
  protected ConfirmedRequestService createRequest(final DataRecord requestParameters) throws FunctionsException
  {
    final ObjectIdentifier objectIdentifier = FCObjectIdentifier.INSTANCE.toBean(requestParameters.getDataTable(FIF_OBJECT_IDENTIFIER));
    final PropertyIdentifier propertyIdentifier = (PropertyIdentifier)FCEnumerated.INSTANCE.toBean(requestParameters.getDataTable(FIF_PROPERTY_IDENTIFIER));
    
    // The same local is reused for the array index and then the priority; each null becomes a null
    // argument rather than zero.
    Long number = requestParameters.getLong(FIF_PROPERTY_ARRAY_INDEX);
    final UnsignedInteger propertyArrayIndex = number != null ? new UnsignedInteger(number) : null;
    number = requestParameters.getLong(FIF_PRIORITY);
    final UnsignedInteger priority = number != null ? new UnsignedInteger(number) : null;
    
    // valueType holds a class name, one of the CreateDefaultValueFor.BACNET_TYPES selections, and
    // is resolved with Class.forName below.
    final String valueClassName = requestParameters.getString(FIF_VALUE_TYPE);
    
    // Declared without a value so the try block assigns it; the catch always throws, so value is
    // definitely assigned after the block.
    final Encodable value;
    try
    {
      // BacnetUtils.findConverter picks the converter for the loaded class, which turns the value
      // table into the bean that is cast to Encodable.
      value = (Encodable)BacnetUtils.findConverter(Class.forName(valueClassName)).toBean(requestParameters.getDataTable(FIF_VALUE));
    }
    catch (ClassNotFoundException e)
    {
      // The error map links the failing input record to its ClassNotFoundException; the anonymous
      // HashMap captures requestParameters and e, which is why the parameter is final.
      final HashMap<DataRecord, Throwable> errors = new HashMap<DataRecord, Throwable>()
      {
        {
          put(requestParameters, e);
        }
      };
      throw new FunctionsException(errors);
    }
    
    logFunctionCall(objectIdentifier, propertyIdentifier, propertyArrayIndex, value, priority);
    
    return new WritePropertyRequest(objectIdentifier, propertyIdentifier, propertyArrayIndex, value, priority);
  }

}
