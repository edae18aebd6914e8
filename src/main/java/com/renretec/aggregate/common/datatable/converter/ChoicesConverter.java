/*
 * Converts between a value from a fixed list of choices and that choice's string key. Choices are
 * registered with add in order. Both conversions scan the list and take the first match. The field
 * format is a string field offering every key with its description.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores one of a fixed set of values (e.g. constants of a library class) as its string key; the
 * field offers the keys as selection values.
 */
public class ChoicesConverter<T> extends AbstractFormatConverter<T>
{
  /**
   * Kept in insertion order; on duplicate values or keys, the earlier entry always wins.
   */
  private final List<Choice<T>> choices = new ArrayList<Choice<T>>();
  
  public ChoicesConverter(Class valueClass)
  {
    super(valueClass);
  }
  
  public ChoicesConverter<T> add(Choice<T> choice)
  {
    choices.add(choice);
    return this;
  }
  
  public ChoicesConverter<T> add(String key, String description, T value)
  {
    return add(new Choice<T>(key, description, value));
  }
  
  public List<Choice<T>> getChoices()
  {
    return choices;
  }
  
  @Override
  public FieldFormat createFieldFormat(String name)
  {
    // Ignores any table format; the field is a string whose selection values follow the choices'
    // order.
    FieldFormat ff = FieldFormat.create(name, FieldFormat.STRING_FIELD);
    for (Choice<T> choice : choices)
    {
      ff.addSelectionValue(choice.getKey(), choice.getDescription());
    }
    return ff;
  }
  
  @Override
  public Object convertToTable(T value, TableFormat format)
  {
    if (value == null)
    {
      return null;
    }
    for (Choice<T> choice : choices)
    {
      // Matching uses the value's equals. A value not registered ends in the exception below, and
      // null maps to a null key.
      if (value.equals(choice.getValue()))
      {
        return choice.getKey();
      }
    }
    throw new IllegalArgumentException("Unknown choice: " + value);
  }
  
  @Override
  public T convertToBean(Object value, T originalValue)
  {
    if (value == null)
    {
      return null;
    }
    for (Choice<T> choice : choices)
    {
      // Compares the key with the stored value's toString, so a stored Integer 1 matches a key
      // "1".
      if (choice.getKey().equals(value.toString()))
      {
        return choice.getValue();
      }
    }
    throw new IllegalArgumentException("Unknown choice key: " + value);
  }
}
