/*
 * Builds DataTables from plain values. The overload that takes a format lays a flat list of
 * parameters across the records of that format, parsing text and optionally evaluating
 * expressions. constructTable(List) infers a single nullable "value" field from the first non-null
 * element and converts each element through DataTableConversion. constructTable(Object) chooses
 * between the two.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.expression.EvaluationEnvironment;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;

import java.util.Collections;
import java.util.List;

/**
 * Builds tables from plain lists of values, e.g. the parameters of a console command or a web
 * service call.
 */
public class DataTableConstruction
{
  public static DataTable constructTable(List params, TableFormat format) throws DataTableException
  {
    return constructTable(params, format, null, null);
  }
  
  /**
   * Fills the fields of the format in order, starting a new record when the fields of one are
   * used up. Text values are read by the field; with an evaluator, expressions are evaluated and
   * their results taken.
   */
  public static DataTable constructTable(List params, TableFormat format, Evaluator evaluator, EvaluationEnvironment environment) throws DataTableException
  {
    DataTable table = new DataTable(format);
    // A format with no fields gives an empty table. Without this check the loop would add a record
    // and then fail at getField(0).
    if (format.getFieldCount() == 0)
    {
      return table;
    }
    DataRecord rec = null;
    int field = 0;
    for (Object param : params)
    {
      // Example: with 3 fields and 7 parameters, parameters 0–2 fill the first record and 3–5 the
      // second. Parameter 6 starts a third record, whose other two fields keep their defaults.
      if (rec == null || field >= format.getFieldCount())
      {
        rec = table.addRecord();
        field = 0;
      }
      Object value = param;
      try
      {
        if (evaluator != null && param instanceof Expression)
        {
          // Expressions are evaluated only when an evaluator is given. The environment is
          // optional. Without an evaluator, an Expression is stored as it is.
          value = environment != null ? evaluator.evaluate((Expression) param, environment) : evaluator.evaluate((Expression) param);
        }
        FieldFormat ff = format.getField(field);
        // Text is parsed by the field unless the field is itself a string field. Values of other
        // kinds go in unchanged.
        if (value instanceof String && ff.getType() != FieldFormat.STRING_FIELD)
        {
          value = ff.valueFromString((String) value);
        }
        rec.setValue(field, value);
      }
      catch (Exception ex)
      {
        // Every failure, evaluation included, is reported with the name of the field that was
        // being filled.
        throw new DataTableException("Error setting value of field '" + format.getField(field).getName() + "': " + ex.getMessage(), ex);
      }
      field++;
    }
    if (table.getRecordCount() < format.getMinRecords())
    {
      // This runs when there are fewer records than the format's minimum, for example an empty
      // parameter list with a minimum of 1.
      table.fixRecords();
    }
    return table;
  }
  
  /**
   * One record per element in a field "value" typed by the first element that is not null.
   */
  public static DataTable constructTable(List values) throws DataTableException
  {
    // For example, [null, 5, "x"] types the field by Integer. The element "x" is then passed to
    // the field unchanged, and if setValue rejects it, that is reported as a DataTableException.
    Class cls = null;
    for (Object value : values)
    {
      if (value != null)
      {
        cls = value.getClass();
        break;
      }
    }
    FieldFormat ff;
    try
    {
      ff = cls != null ? DataTableConversion.createFieldFormat(DataTableUtils.FIELD_VALUE, cls) : FieldFormat.create(DataTableUtils.FIELD_VALUE, FieldFormat.STRING_FIELD);
    }
    catch (RuntimeException ex)
    {
      // A class that has no field type falls back to a string field. A list that is empty or all
      // null gets a string field as well.
      ff = FieldFormat.create(DataTableUtils.FIELD_VALUE, FieldFormat.STRING_FIELD);
    }
    // The field is made nullable so that null elements can be stored.
    ff.setNullable(true);
    DataTable table = new DataTable(new TableFormat(ff));
    for (Object value : values)
    {
      try
      {
        table.addRecord().setValue(0, DataTableConversion.convertValueToField(ff, value));
      }
      catch (RuntimeException ex)
      {
        throw new DataTableException(ex.getMessage(), ex);
      }
    }
    return table;
  }
  
  /**
   * A table holding the value: tables as they are, lists by element, anything else in one cell.
   */
  public static DataTable constructTable(Object value) throws DataTableException
  {
    if (value instanceof DataTable)
    {
      // The table itself is returned, not a copy.
      return (DataTable) value;
    }
    if (value instanceof List)
    {
      return constructTable((List) value);
    }
    // Any other value, null included, becomes a one-element list. Null gives one record holding
    // null in a string field.
    return constructTable(Collections.singletonList(value));
  }
}
