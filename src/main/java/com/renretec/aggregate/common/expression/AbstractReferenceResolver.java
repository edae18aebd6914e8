/*
 * Holds the state that every reference resolver reads while resolving. The context manager and
 * caller controller are used for lookups. The default context, table and row stand in when a
 * reference omits them. The evaluator is the one the resolver is bound to. All are plain mutable
 * fields with no checks; any may be null, and Evaluator.setResolver sets the evaluator.
 */
package com.renretec.aggregate.common.expression;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Keeps the settings of a resolver; subclasses only resolve.
 */
public abstract class AbstractReferenceResolver implements ReferenceResolver
{
  private ContextManager contextManager;
  private Context defaultContext;
  private DataTable defaultTable;
  /**
   * An Integer so that null can mean no default row; DefaultReferenceResolver then falls back to
   * row 0.
   */
  private Integer defaultRow;
  private CallerController callerController;
  private Evaluator evaluator;
  
  public ContextManager getContextManager()
  {
    return contextManager;
  }
  
  public void setContextManager(ContextManager contextManager)
  {
    this.contextManager = contextManager;
  }
  
  public Context getDefaultContext()
  {
    return defaultContext;
  }
  
  public void setDefaultContext(Context defaultContext)
  {
    this.defaultContext = defaultContext;
  }
  
  public DataTable getDefaultTable()
  {
    return defaultTable;
  }
  
  public void setDefaultTable(DataTable defaultTable)
  {
    this.defaultTable = defaultTable;
  }
  
  public Integer getDefaultRow()
  {
    return defaultRow;
  }
  
  public void setDefaultRow(Integer defaultRow)
  {
    this.defaultRow = defaultRow;
  }
  
  public CallerController getCallerController()
  {
    return callerController;
  }
  
  public void setCallerController(CallerController callerController)
  {
    this.callerController = callerController;
  }
  
  public Evaluator getEvaluator()
  {
    return evaluator;
  }
  
  public void setEvaluator(Evaluator evaluator)
  {
    this.evaluator = evaluator;
  }
}
