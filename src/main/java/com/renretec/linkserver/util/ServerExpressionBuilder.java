/*
 * Builds a filter expression string from a table format by letting the user pick conditions in an
 * editor. Each visible field of a supported type becomes one row with its name, a description, an
 * enable flag, and a nested one-record table holding an operation and a comparison value. The
 * processor shows these rows for editing. Enabled rows are then turned into operation templates,
 * filled with a field reference and a literal, and joined with &&. For example, an enabled row for
 * integer field port, with operation "{0} > {1}" and value 80, gives {port} > 80.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.ExpressionUtils;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServerExpressionBuilder
{
  /**
   * These are MessageFormat patterns: {0} becomes the field reference and {1} the literal value.
   * They are also the selection keys stored in the operation field, so the value chosen there is
   * the pattern itself.
   */
  private static final String OP_EQUAL = "{0} == {1}";
  private static final String OP_NOT_EQUAL = "{0} != {1}";
  private static final String OP_GREATER = "{0} > {1}";
  private static final String OP_GREATER_OR_EQUAL = "{0} >= {1}";
  private static final String OP_LESS = "{0} < {1}";
  private static final String OP_LESS_OR_EQUAL = "{0} <= {1}";
  private static final String OP_MATCH = "{0} ~= {1}";
  private static final String OP_CONTAINS = "contains({0}, {1})";
  private static final String OP_STARTS_WITH = "startsWith({0}, {1})";
  private static final String OP_ENDS_WITH = "endsWith({0}, {1})";
  
  private static final String FIELD_NAME = "name";
  private static final String FIELD_DESCRIPTION = "description";
  private static final String FIELD_ENABLED = "enabled";
  private static final String FIELD_OPERATION = "operation";
  private static final String FIELD_CONDITION = "condition";
  private static final String FIELD_VALUE = "value";
  
  private static final TableFormat CONDITIONS_FORMAT = new TableFormat();
  
  static
  {
    CONDITIONS_FORMAT.addField("<" + FIELD_NAME + "><S><F=RH>");
    CONDITIONS_FORMAT.addField("<" + FIELD_DESCRIPTION + "><S><F=R><D=" + Cres.get().getString("field") + ">");
    CONDITIONS_FORMAT.addField("<" + FIELD_ENABLED + "><B><D=" + Cres.get().getString("enabled") + ">");
    
    CONDITIONS_FORMAT.addField("<" + FIELD_CONDITION + "><T><D=" + Cres.get().getString("condition") + ">");
    
    // The condition table is enabled only while its row's enabled flag is set.
    String ref = FIELD_CONDITION + "#enabled";
    String exp = "{" + FIELD_ENABLED + "}";
    CONDITIONS_FORMAT.addBinding(ref, exp);
  }
  
  public static String buildExpression(TableFormat format, ServerActionCommandProcessor processor, String title, String iconId, String helpId, String help)
  {
    String basicOperation = "&&";
    
    // Cloned so the table's format is kept apart from the shared static format.
    DataTable conditions = new SimpleDataTable(CONDITIONS_FORMAT.clone());
    
    for (FieldFormat ff : format)
    {
      // Hidden fields, and fields whose type gets no operation table, produce no row.
      if (ff.isHidden())
        continue;
      
      DataTable operation = createOperation(ff);
      
      if (operation == null)
        continue;
      
      DataRecord rec = conditions.addRecord();
      rec.addString(ff.getName());
      rec.addString(ff.toString());
      // Rows start disabled, so an editor result left unchanged yields an empty expression.
      rec.addBoolean(false);
      rec.addDataTable(operation);
    }
    
    conditions.fixRecords();
    
    // A null result from the editor is passed on as null, not as an empty string.
    conditions = processor.editData(title, conditions, iconId, helpId, help);
    
    if (conditions == null)
      return null;
    
    boolean started = false;
    StringBuilder expression = new StringBuilder();
    
    for (DataRecord rec : conditions)
    {
      String field = rec.getString(FIELD_NAME);
      boolean enabled = rec.getBoolean(FIELD_ENABLED);
      String operation = rec.getDataTable(FIELD_CONDITION).rec().getString(FIELD_OPERATION);
      Object value = rec.getDataTable(FIELD_CONDITION).rec().getValue(FIELD_VALUE);
      
      if (!enabled)
        continue;
      
      // The separator goes before every enabled row except the first, so disabled rows in between
      // leave no stray &&.
      if (started)
        expression.append(" " + basicOperation + " ");
      
      String fieldString = "{" + field + "}";
      // The field type comes from the original format, looked up by name, not from the edited
      // table.
      String valueString = getValueString(format.getField(field), value);
      String expressionString = MessageFormat.format(operation, fieldString, valueString);
      
      expression.append(expressionString);
      
      started = true;
    }
    
    return expression.toString();
  }
  
  /**
   * Types B, D, E, F, I, L and S get a one-record table whose value field copies the source
   * field's type, nullability, selection values, default and editor, so the value is edited like
   * the field itself. Any other type returns null.
   */
  private static DataTable createOperation(FieldFormat ff)
  {
    switch (ff.getType())
    {
      case 'B':
      case 'D':
      case 'E':
      case 'F':
      case 'I':
      case 'L':
      case 'S':
      {
        TableFormat format = new TableFormat(1, 1);
        
        FieldFormat operationFormat = FieldFormat.create(FIELD_OPERATION, 'S', Cres.get().getString("operation"));
        operationFormat.setSelectionValues(getOperations(ff.getType()));
        format.addField(operationFormat);
        
        FieldFormat valueFormat = FieldFormat.create(FIELD_VALUE, ff.getType(), Cres.get().getString("value"));
        valueFormat.setNullable(ff.isNullable());
        
        if (ff.hasSelectionValues())
          valueFormat.setSelectionValues(ff.getSelectionValues());
        
        valueFormat.setExtendableSelectionValues(ff.isExtendableSelectionValues());
        valueFormat.setDefault(ff.getDefaultValue());
        valueFormat.setEditor(ff.getEditor());
        valueFormat.setEditorOptions(ff.getEditorOptions());
        
        format.addField(valueFormat);
        
        // The row's summary shows the chosen operation's description followed by the value.
        format.setNamingExpression("{operation#svdesc} + ': ' + {value}");
        
        return new SimpleDataTable(format, true);
      }
      
    }
    
    return null;
  }
  
  /**
   * Keys keep insertion order, so the editor lists operations in the order they are put here. A
   * type with no case gives an empty map.
   */
  private static Map<String, String> getOperations(char fieldType)
  {
    Map<String, String> res = new LinkedHashMap<String, String>();
    
    switch (fieldType)
    {
      case 'B':
      {
        res.put(OP_EQUAL, Cres.get().getString("opEqual"));
        res.put(OP_NOT_EQUAL, Cres.get().getString("opNotEqual"));
        break;
      }
      case 'D':
      case 'I':
      case 'L':
      {
        res.put(OP_EQUAL, Cres.get().getString("opEqual"));
        res.put(OP_NOT_EQUAL, Cres.get().getString("opNotEqual"));
        res.put(OP_GREATER, Cres.get().getString("opGreater"));
        res.put(OP_GREATER_OR_EQUAL, Cres.get().getString("opGreaterOrEqual"));
        res.put(OP_LESS, Cres.get().getString("opLess"));
        res.put(OP_LESS_OR_EQUAL, Cres.get().getString("opLessOrEqual"));
        break;
      }
      // Types E and F offer only greater and less.
      case 'E':
      case 'F':
      {
        res.put(OP_GREATER, Cres.get().getString("opGreater"));
        res.put(OP_LESS, Cres.get().getString("opLess"));
        break;
      }
      case 'S':
      {
        res.put(OP_EQUAL, Cres.get().getString("opEqual"));
        res.put(OP_NOT_EQUAL, Cres.get().getString("opNotEqual"));
        res.put(OP_MATCH, Cres.get().getString("opMatch"));
        res.put(OP_CONTAINS, Cres.get().getString("opContains"));
        res.put(OP_STARTS_WITH, Cres.get().getString("opStartsWith"));
        res.put(OP_ENDS_WITH, Cres.get().getString("opEndsWith"));
        break;
      }
    }
    
    return res;
  }
  
  private static String getValueString(FieldFormat ff, Object value)
  {
    // A null value becomes the literal null whatever the field type.
    if (value == null)
      return "null";
    
    switch (ff.getType())
    {
      case 'B':
      case 'E':
      case 'F':
      case 'I':
      case 'L':
        // The value goes through the field's own string conversion both ways, so the literal is
        // written in the field's own format.
        return ff.valueToString(ff.valueFromString(value.toString()));
      case 'D':
        // Date literals are written as a date(...) call built from calendar parts in the default
        // time zone. Calendar.MONTH counts from zero, so a value in March gives month 2.
        Date date = (Date) value;
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        return "date(" + gc.get(Calendar.YEAR) + ", " + gc.get(Calendar.MONTH) + ", " + gc.get(Calendar.DATE) + ", " + gc.get(Calendar.HOUR_OF_DAY) + ", " + gc.get(Calendar.MINUTE) + ", " + gc.get(Calendar.SECOND) + ")";
      default:
        // Strings are quoted and escaped as a string literal.
        return "'" + ExpressionUtils.escapeStringLiteral(ff.valueToString(value)) + "'";
    }
  }
}
