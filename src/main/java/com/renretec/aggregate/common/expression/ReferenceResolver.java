/*
 * Pairs one resolving call with getters and setters for the state that lookups work against: the
 * context manager, default context, default table and row, caller controller and owning evaluator.
 * The table functions change the default table and row during evaluation and put the saved values
 * back afterwards.
 */
package com.renretec.aggregate.common.expression;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.SyntaxErrorException;

/**
 * Gives the value of a reference. An evaluator has a default resolver and one resolver per schema.
 */
public interface ReferenceResolver
{
  Object resolveReference(Reference ref, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException, ContextException;
  
  ContextManager getContextManager();
  
  void setContextManager(ContextManager contextManager);
  
  Context getDefaultContext();
  
  void setDefaultContext(Context defaultContext);
  
  DataTable getDefaultTable();
  
  void setDefaultTable(DataTable defaultTable);
  
  /**
   * Boxed so that null can mean no current row; the row-walking functions save and restore this
   * value, null included.
   */
  Integer getDefaultRow();
  
  void setDefaultRow(Integer defaultRow);
  
  CallerController getCallerController();
  
  void setCallerController(CallerController callerController);
  
  Evaluator getEvaluator();
  
  void setEvaluator(Evaluator evaluator);
}
