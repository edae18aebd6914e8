/*
 * Holds a field name, a value and a bit-mask operator, and tests a record against them: matches
 * compares the record's field with the value converted to that field's class, then checks the
 * comparison's bit against the mask.
 */
package com.renretec.aggregate.common.datatable;

/**
 * One condition of a DataTableQuery: a field compared with a value. The operator is a combination
 * of EQ, GT and LT (e.g. GT | EQ is "greater or equal"); the default is EQ.
 */
public class QueryCondition
{
  public static final int EQ = 1;
  public static final int GT = 2;
  public static final int LT = 4;
  public static final int GE = GT | EQ;
  public static final int LE = LT | EQ;
  public static final int NE = GT | LT;
  
  private final String field;
  private final Object value;
  private final int operator;
  
  public QueryCondition(String field, Object value)
  {
    this(field, value, EQ);
  }
  
  public QueryCondition(String field, Object value, int operator)
  {
    this.field = field;
    this.value = value;
    this.operator = operator;
  }
  
  public String getField()
  {
    return field;
  }
  
  public Object getValue()
  {
    return value;
  }
  
  public int getOperator()
  {
    return operator;
  }
  
  public boolean matches(DataRecord record)
  {
    if (!record.hasField(field))
    {
      return false;
    }
    FieldFormat ff = record.getFormat(field);
    Object recordValue = record.getValue(field);
    Object converted = convert(ff, value);
    int cmp = DataTableUtils.compareValues(recordValue, converted);
    // Maps the comparison to one bit. For example, with GE (3) and a larger record value, GT (2) &
    // 3 is nonzero, so the record matches; NE (6) fails for equal values because 1 & 6 is 0.
    int result = cmp == 0 ? EQ : cmp > 0 ? GT : LT;
    return (operator & result) != 0;
  }
  
  /**
   * The value in the field's class where it converts, else the value as it is.
   */
  static Object convert(FieldFormat ff, Object value)
  {
    if (value == null)
    {
      return null;
    }
    try
    {
      return ff.checkAndConvertValue(value, false);
    }
    catch (Exception ex)
    {
      // A value that cannot be converted is compared as given, instead of failing the condition.
      return value;
    }
  }
  
  @Override
  public String toString()
  {
    // Only the six named operators print their own symbols; any other combination prints as "!=".
    return field + (operator == EQ ? "=" : operator == GT ? ">" : operator == LT ? "<" : operator == GE ? ">=" : operator == LE ? "<=" : "!=") + value;
  }
}
