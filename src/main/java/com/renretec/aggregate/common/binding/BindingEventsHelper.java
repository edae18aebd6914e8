/*
 * Defines the one-record table format for binding execution events and fills it from one binding
 * run. Every field except the method code is a nullable string, so each object is stored as its
 * image or text, and the result is stored as its toString(). The field-name constants are shared
 * by the format and the filling code, so each field is named once for both.
 */
package com.renretec.aggregate.common.binding;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Reference;

/**
 * Data of the events that report binding executions.
 */
public class BindingEventsHelper
{
  public static final String EF_SOURCE = "source";
  public static final String EF_METHOD = "method";
  public static final String EF_TARGET = "target";
  public static final String EF_EXPRESSION = "expression";
  public static final String EF_ACTIVATOR = "activator";
  public static final String EF_CONDITION = "condition";
  public static final String EF_CAUSE = "cause";
  public static final String EF_RESULT = "result";
  
  /**
   * Built once and filled by the static block below before any event data uses it.
   */
  public static final TableFormat EFT_BINDING_EXECUTION = new TableFormat(1, 1);
  
  static
  {
    EFT_BINDING_EXECUTION.addField(FieldFormat.create(EF_SOURCE, 'S', "Source").setNullable(true));
    // The method is the only field that is not nullable, because every execution has a method
    // code.
    EFT_BINDING_EXECUTION.addField(FieldFormat.create(EF_METHOD, 'I', "Method"));
    EFT_BINDING_EXECUTION.addField(FieldFormat.create(EF_TARGET, 'S', "Target").setNullable(true));
    EFT_BINDING_EXECUTION.addField(FieldFormat.create(EF_EXPRESSION, 'S', "Expression").setNullable(true));
    EFT_BINDING_EXECUTION.addField(FieldFormat.create(EF_ACTIVATOR, 'S', "Activator").setNullable(true));
    EFT_BINDING_EXECUTION.addField(FieldFormat.create(EF_CONDITION, 'S', "Condition").setNullable(true));
    EFT_BINDING_EXECUTION.addField(FieldFormat.create(EF_CAUSE, 'S', "Cause").setNullable(true));
    EFT_BINDING_EXECUTION.addField(FieldFormat.create(EF_RESULT, 'S', "Result").setNullable(true));
  }
  
  /**
   * One record describing an execution: where it came from (may be null), the method
   * (EvaluationOptions.STARTUP, EVENT or PERIODIC), the binding, its options, the reference whose
   * change caused it (null on startup and timer) and the result written.
   */
  public static DataTable createBindingExecutionEventData(String source, int method, Binding binding, EvaluationOptions options, Reference cause, Object result)
  {
    DataTable data = new DataTable(EFT_BINDING_EXECUTION);
    // addRecord() gives the table the single record that the lines below fill.
    DataRecord rec = data.addRecord();
    
    rec.setValue(EF_SOURCE, source);
    rec.setValue(EF_METHOD, method);
    // A missing binding or target becomes null rather than failing; each following field treats a
    // missing part the same way.
    rec.setValue(EF_TARGET, binding != null && binding.getReference() != null ? binding.getReference().getImage() : null);
    rec.setValue(EF_EXPRESSION, binding != null && binding.getExpression() != null ? binding.getExpression().getText() : null);
    rec.setValue(EF_ACTIVATOR, options != null && options.getActivator() != null ? options.getActivator().getImage() : null);
    rec.setValue(EF_CONDITION, options != null && options.getCondition() != null ? options.getCondition().getText() : null);
    rec.setValue(EF_CAUSE, cause != null ? cause.getImage() : null);
    // Any result type is accepted and stored as its toString(), e.g. the Integer 1 becomes "1".
    rec.setValue(EF_RESULT, result != null ? result.toString() : null);
    
    return data;
  }
}
