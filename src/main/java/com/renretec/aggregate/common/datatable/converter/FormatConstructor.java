/*
 * Builds a TableFormat for a class, and optionally a sample value, by picking a field converter
 * and letting it add its field formats. Simple and array types become one field named "value";
 * every other class becomes a table of its bean properties.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.LinkedHashSet;

/**
 * Builds the table format of a class: one field per bean property (or one field for a simple
 * value), filled with the value's current properties as defaults.
 */
public class FormatConstructor
{
  public static TableFormat constructFormat(Class type, Object value, boolean includeReadOnlyProperties) throws AggreGateConversionException
  {
    if (GenericTableConverter.isSimple(type) || type.isArray())
    {
      TableFormat tf = new TableFormat(1, 1);
      // A fresh owner set starts cycle detection empty for this top-level type.
      GenericTableConverter.getFieldConverter(type, "value", value, includeReadOnlyProperties, Object.class).addFieldFormatTo(tf, new LinkedHashSet<Class>());
      return tf;
    }
    BeanPropertiesFieldConverter converter = new BeanPropertiesFieldConverter(new FullParameters(type.getSimpleName(), type, value, includeReadOnlyProperties, Object.class));
    return converter.createTableFormat(new LinkedHashSet<Class>());
  }
}
