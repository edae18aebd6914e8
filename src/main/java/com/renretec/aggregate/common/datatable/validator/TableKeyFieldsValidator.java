/*
 * A table validator of type 'K' that builds, for each record, the list of its key field values in
 * the format's key order and fails on the first list already seen. It needs no parameters, so
 * encode() returns null, and it ignores the context arguments.
 */
package com.renretec.aggregate.common.datatable.validator;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.ValidationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * No two records may hold equal values in all key fields (F=K) of the format.
 */
public class TableKeyFieldsValidator implements TableValidator
{
  public static final char TYPE = 'K';
  
  public char getType()
  {
    return TYPE;
  }
  
  public String encode()
  {
    return null;
  }
  
  public void validate(DataTable table, ContextManager contextManager, Context context, CallerController caller) throws ValidationException
  {
    List<String> keys = table.getFormat().getKeyFields();
    // Without this return every record would yield the same empty list, so any table of two or
    // more records would fail.
    if (keys.isEmpty())
    {
      return;
    }
    Set<List<Object>> seen = new HashSet<List<Object>>();
    for (DataRecord rec : table)
    {
      List<Object> key = new ArrayList<Object>();
      for (String field : keys)
      {
        key.add(rec.getValue(field));
      }
      if (!seen.add(key))
      {
        throw new ValidationException("Key field values are not unique: " + key);
      }
    }
  }
}
