package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.values.BooleanProperty;
import com.renretec.linkserver.plugin.device.wmi.values.CimTypeConverter;
import com.renretec.linkserver.plugin.device.wmi.values.IntegerProperty;
import com.renretec.linkserver.plugin.device.wmi.values.StringProperty;
import com.renretec.linkserver.plugin.device.wmi.values.VariantProperty;
import com.renretec.linkserver.plugin.device.wmi.values.WmiBooleanQualifier;

/**
 * Wraps a single property of a WMI object; the field format it builds depends on the CIMType,
 * IsArray and Write qualifier.
 */
public class SWbemProperty extends WmiObject
{
  public SWbemProperty(WmiVariant value)
  {
    super(value);
  }

  /**
   * The name of this property object.
   *
   * @return
   * @throws WmiException
   */
  public String getName() throws WmiException
  {
    return new StringProperty(this, "Name").get();
  }

  /**
   * Indicates whether the property is part of the primary key. (Read-only)
   *
   * @return
   * @throws WmiException
   */
  public boolean isKey() throws WmiException
  {
    // Key defaults to false when the qualifier is absent.
    return new WmiBooleanQualifier(this, "Key", false).get();
  }

  /**
   * Syntax of the property. (Read-only)
   *
   * @return
   * @throws WmiException
   */
  public int getCimType() throws WmiException
  {
    return new IntegerProperty(this, "CIMType").get();
  }

  /**
   * The CIM type's name.
   *
   * @return
   * @throws WmiException
   */
  public String getCimTypeName() throws WmiException
  {
    return CimTypeConverter.getNameOf(getCimType());
  }

  public FieldFormat createFieldFormat() throws WmiException
  {
    FieldFormat fieldFormat = isArray() ? createArrayFieldFormat() : createPlainFieldFormat();

    // Every field may be null, since a WMI property value can be unset.
    fieldFormat.setNullable(true);
    // Readonly is set from the property's Write qualifier.
    fieldFormat.setReadonly(isReadonly());

    return fieldFormat;
  }

  public FieldFormat<Object> createPlainFieldFormat() throws WmiException
  {
    return FieldFormat.create(getName(), CimTypeConverter.getFieldFormat(getCimType()));
  }

  public FieldFormat<Object> createArrayFieldFormat() throws WmiException
  {
    // Array properties become a nested table with one "Value" column of the element type, and an
    // empty table as the default.
    return FieldFormat.create(getName(), 'T').setDefault(new DataTable(FieldFormat.create("Value", CimTypeConverter.getFieldFormat(getCimType())).wrap()));
  }

  /**
   * Indicates whether the property type is an array. (Read-only)
   *
   * @return
   * @throws WmiException
   */
  public boolean isArray() throws WmiException
  {
    return new BooleanProperty(this, "IsArray").get();
  }

  public boolean isReadonly() throws WmiException
  {
    // With no Write qualifier the default is false, so such properties count as read-only.
    return !new WmiBooleanQualifier(this, "Write", false).get();
  }

  /**
   * Current value of the property.
   *
   * @return
   * @throws WmiException
   */
  public WmiVariant getValue() throws WmiException
  {
    return new VariantProperty(this, "Value").get();
  }

  public void setValue(WmiVariant value) throws WmiException
  {
    new VariantProperty(this, "Value").set(value);
  }
}
