/*
 * Builds the text of a boolean filter expression by letting a user pick conditions on the fields
 * of a table format. Each visible field of a supported type becomes a row of a conditions table,
 * with a nested operation/value table. processor.editData shows the table and returns the edited
 * copy, or null, in which case null is returned. Each enabled row then fills its chosen operation
 * pattern with a {field} reference and a literal built from the value, and the parts are joined
 * with &&. With nothing enabled, the result is an empty string.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.linkserver.action.ServerActionCommandProcessor;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServerExpressionBuilder
{
  /**
   * MessageFormat patterns in which {0} takes the field reference and {1} the value literal. They
   * are stored as the selection values of the operation field, so the pattern itself comes back in
   * the edited table.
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
  
  /**
   * Shared static format, built once in the static block; each call works on a clone of it.
   */
  private static final TableFormat CONDITIONS_FORMAT = new TableFormat();
  
  static
  {
    // The field order here (name, description, enabled, condition) must match the order of the add
    // calls that fill each record in buildExpression.
    CONDITIONS_FORMAT.addField("<" + FIELD_NAME + "><S><F=RH>");
    CONDITIONS_FORMAT.addField("<" + FIELD_DESCRIPTION + "><S><F=R><D=" + Cres.get().getString("field") + ">");
    CONDITIONS_FORMAT.addField("<" + FIELD_ENABLED + "><B><D=" + Cres.get().getString("enabled") + ">");
    CONDITIONS_FORMAT.addField("<" + FIELD_CONDITION + "><T><D=" + Cres.get().getString("condition") + ">");
    
    // The binding reference and expression are built from the field constants, so renaming a
    // constant changes them too.
    String ref = FIELD_CONDITION + "#" + FIELD_ENABLED;
    String exp = "{" + FIELD_ENABLED + "}";
    CONDITIONS_FORMAT.addBinding(ref, exp);
  }
  
  public static String buildExpression(TableFormat format, ServerActionCommandProcessor processor, String title, String iconId, String helpId, String help)
  {
    // All enabled conditions are joined with this operator, so every one of them must hold.
    String basicOperation = "&&";
    
    DataTable conditions = new DataTable(CONDITIONS_FORMAT.clone());
     
    for (FieldFormat ff : format)
    {
      if (ff.isHidden())
        continue;
     
      DataTable operation = createOperation(ff);
      
      if (operation == null)
        continue;
     
      DataRecord rec = conditions.addRecord();
      
      rec.addString(ff.getName());
      rec.addString(ff.toString());
      // Rows start disabled, so a field only enters the expression once the user enables it.
      rec.addBoolean(false);
      rec.addDataTable(operation);
    }
    
    conditions.fixRecords();
       
    conditions = processor.editData(title, conditions, iconId, helpId, help);
    
    if (conditions == null)
      return null;
    
    boolean started = false;
    StringBuilder expression = new StringBuilder();
    
    for (DataRecord rec : conditions)
    {
      String field = rec.getString(FIELD_NAME);
      boolean enabled = rec.getBoolean(FIELD_ENABLED);
      // The nested table's record carries the chosen pattern and the entered value.
      String operation = rec.getDataTable(FIELD_CONDITION).rec().getString(FIELD_OPERATION);
      Object value = rec.getDataTable(FIELD_CONDITION).rec().getValue(FIELD_VALUE);
      
      if (!enabled)
        continue;
      
      if (started)
        expression.append(" " + basicOperation + " ");
      
      String fieldString = "{" + field + "}";
      // The field's type in the original format decides how the value is written.
      String valueString = getValueString(format.getField(field), value);
      // For field temp, pattern {0} > {1} and value string v, this gives {temp} > v. A second
      // enabled row would be appended after &&.
      String expressionString = MessageFormat.format(operation, fieldString, valueString);
      
      expression.append(expressionString);
      
      started = true;
    }
    
    return expression.toString();
  }
  
  private static DataTable createOperation(FieldFormat ff)
  {
    // Only these seven scalar types yield an operation table. Any other type returns null, and the
    // field is left out of the conditions table.
    switch (ff.getType())
    {
      case FieldFormat.STRING_FIELD:
      case FieldFormat.INTEGER_FIELD:
      case FieldFormat.LONG_FIELD:
      case FieldFormat.FLOAT_FIELD:
      case FieldFormat.DOUBLE_FIELD:
      case FieldFormat.BOOLEAN_FIELD:
      case FieldFormat.DATE_FIELD:
      {
        TableFormat format = new TableFormat(1, 1);
          
        FieldFormat operationFormat = FieldFormat.create(FIELD_OPERATION, FieldFormat.STRING_FIELD, Cres.get().getString("operation"));
        // Keys are the patterns and values are the localized labels, so the user sees the labels
        // while the pattern is what gets stored.
        operationFormat.setSelectionValues(getOperations(ff.getType()));
          
        format.addField(operationFormat);
          
        // The value field copies the original field's type, nullability, non-empty selection
        // values, default value, editor and editor options, so the value is edited like the field
        // itself.
        FieldFormat valueFormat = FieldFormat.create(FIELD_VALUE, ff.getType(), Cres.get().getString(FIELD_VALUE));
        valueFormat.setNullable(ff.isNullable());
        
        if (ff.getSelectionValues() != null && ff.getSelectionValues().size() > 0)
          valueFormat.setSelectionValues(ff.getSelectionValues());
            
        valueFormat.setExtendableSelectionValues(ff.isExtendableSelectionValues());
        valueFormat.setDefault(ff.getDefaultValue());
        valueFormat.setEditor(ff.getEditor());
        valueFormat.setEditorOptions(ff.getEditorOptions());
          
        format.addField(valueFormat);
          
        format.setNamingExpression("{" + FIELD_OPERATION + "#svdesc} + ': ' + {" + FIELD_VALUE + "}");
          
        return new DataTable(format, true);
      }
      default:
      {
        return null;
      }
    }
  }
  
  private static Map<String, String> getOperations(char fieldType)
  {
    Map<String, String> res = new LinkedHashMap<String, String>();
    
    // Float and double fields get only greater and less, and boolean fields only equality tests;
    // an unlisted type gets an empty map.
    switch (fieldType)
    {
      case FieldFormat.BOOLEAN_FIELD:
      {
        res.put(OP_EQUAL, Cres.get().getString("opEqual"));
        res.put(OP_NOT_EQUAL, Cres.get().getString("opNotEqual"));
        break;
      }
      case FieldFormat.INTEGER_FIELD:
      case FieldFormat.LONG_FIELD:
      case FieldFormat.DATE_FIELD:
      {
        res.put(OP_EQUAL, Cres.get().getString("opEqual"));
        res.put(OP_NOT_EQUAL, Cres.get().getString("opNotEqual"));
        res.put(OP_GREATER, Cres.get().getString("opGreater"));
        res.put(OP_GREATER_OR_EQUAL, Cres.get().getString("opGreaterOrEqual"));
        res.put(OP_LESS, Cres.get().getString("opLess"));
        res.put(OP_LESS_OR_EQUAL, Cres.get().getString("opLessOrEqual"));
        break;
      }
      case FieldFormat.FLOAT_FIELD:
      case FieldFormat.DOUBLE_FIELD:
      {
        res.put(OP_GREATER, Cres.get().getString("opGreater"));
        res.put(OP_LESS, Cres.get().getString("opLess"));
        break;
      }
      case FieldFormat.STRING_FIELD:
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
    switch (ff.getType())
    {
      case FieldFormat.STRING_FIELD:
      {
        // Strings are quoted and escaped with escapeStringLiteral, so quotes in the value do not
        // end the literal.
        return "'" + ExpressionUtils.escapeStringLiteral(ff.valueToString(value)) + "'";
      }
      case FieldFormat.INTEGER_FIELD:
      case FieldFormat.LONG_FIELD:
      case FieldFormat.FLOAT_FIELD:
      case FieldFormat.DOUBLE_FIELD:
      case FieldFormat.BOOLEAN_FIELD:
      {
        return ff.valueToString(value);
      }
      case FieldFormat.DATE_FIELD:
      {
        Date date = (Date) value;
        // A null date falls back to valueToString instead of the date(...) call.
        if (date == null)
          return ff.valueToString(value);
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        
        // Components come from a GregorianCalendar in the default time zone. Calendar.MONTH counts
        // from 0, so a date in March gives 2 as the second argument, and milliseconds are dropped.
        return "date(" + gc.get(Calendar.YEAR) + ", " 
                      + gc.get(Calendar.MONTH) + ", " 
                      + gc.get(Calendar.DAY_OF_MONTH) + ", " 
                      + gc.get(Calendar.HOUR_OF_DAY) + ", " 
                      + gc.get(Calendar.MINUTE) + ", " 
                      + gc.get(Calendar.SECOND) + ")";
      }
      default:
      {
        return "'" + ff.valueToString(value) + "'";
      }
    }
  }
}
