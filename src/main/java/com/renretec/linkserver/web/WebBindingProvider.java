/*
 * Connects the binding engine of AbstractDataTableEditorBindingProvider to a web table editor. The
 * base class evaluates bindings and calls the protected hooks here to write cell values, refresh
 * single cells or the whole table, swap tables, toggle read-only mode and update toolbar state.
 * Binding processing runs inside a rendering session of the editor's session context, which is
 * committed even when processing fails. An optional data expression with a refresh period adds a
 * binding for the whole table. Some reference writes run under the session's lock and are followed
 * by a render, with any error carried back from the runnable.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.BindingException;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ReferenceListener;
import com.renretec.aggregate.common.datatable.AbstractDataTableEditorBindingProvider;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.web.model.CellEditor;
import com.renretec.web.model.WebDataTableEditor;

import java.util.Map;

public class WebBindingProvider extends AbstractDataTableEditorBindingProvider
{

  private WebDataTableEditor dataTableEditor;

  /**
   * Both expression and period must be non-null for the data expression binding to be created.
   */
  private String expression;

  private final Long period;

  public WebBindingProvider(WebDataTableEditor dataTableEditor, String expression, Long period)
  {
    super(dataTableEditor.getEditorModel());
    this.dataTableEditor = dataTableEditor;
    this.expression = expression;
    this.period = period;
  }

  @Override
  protected void processBindings(String field, int record, boolean init)
  {
    // Opens a rendering session labelled with the editor title; the finally block commits it even
    // if the base processing throws.
    dataTableEditor.getSessionContext().startRenderingSession("process bindings (" + dataTableEditor.getTitle() + ")");
    try
    {
      super.processBindings(field, record, init);
    }
    finally
    {
      dataTableEditor.getSessionContext().commitRenderingSession();
    }
  }

  /**
   * Recomputes input sizes after bindings change the content.
   */
  protected void packEditor()
  {
    dataTableEditor.setupInputSizes();
  }

  protected void updateEditor()
  {
    dataTableEditor.updateToolbarButtons();
  }

  @Override
  public Map<Binding, EvaluationOptions> createBindings()
  {
    // Starts from the base class bindings and adds the data expression binding only when one is
    // configured.
    Map<Binding, EvaluationOptions> map = super.createBindings();

    if (expression != null && period != null)
    {
      createDataExpressionBinding(map, expression, period);
    }

    return map;
  }

  /**
   * Adds a binding that evaluates the data expression on startup and then every period
   * milliseconds, and shows the resulting table in the editor (its target is the whole table).
   */
  protected void createDataExpressionBinding(Map<Binding, EvaluationOptions> map, String expression, Long period)
  {
    map.put(new Binding(new Reference(), new Expression(expression)), new EvaluationOptions(true, false, period));
  }

  /**
   * The references the bindings listen to, so the editor can tell which cells are bound.
   */
  @Override
  public Map<ReferenceListener<Object>, Reference> getListeners()
  {
    return super.getListeners();
  }

  protected void setValue(Object value, int mcol, int mrow)
  {
    // The hook receives column then row, while the editor call takes row then column.
    dataTableEditor.setValueAt(value, mrow, mcol, false);
  }

  protected void fireCellUpdated(int mcol, int mrow)
  {
    CellEditor cell = null;
    
    // There may be no cell editor for the given position, in which case nothing is refreshed.
    cell = dataTableEditor.getCellEditor(mrow, mcol);
    if (cell != null)
      cell.cellUpdated();
    
  }

  protected void fireTableUpdated()
  {
    // The visible field mapping is refreshed first, because input sizes, columns and rows are
    // rebuilt from it.
    dataTableEditor.getEditorModel().updateVisibleFieldMapping();
    dataTableEditor.setupInputSizes();
    dataTableEditor.recreateColumnModel();
    dataTableEditor.emptyRowModel();
  }

  protected void setTable(DataTable table)
  {
    // The model's table is replaced first, then reinit rebuilds the editor around it.
    dataTableEditor.getEditorModel().changeTable(table);
    dataTableEditor.reinit();
  }

  protected void startBindingsProcessing()
  {
    // The toolbar is refreshed after the flag changes so its buttons reflect whether bindings are
    // being processed.
    dataTableEditor.getEditorModel().setProcessingBindings(true);
    dataTableEditor.updateToolbarButtons();
  }

  protected void stopBindingsProcessing()
  {
    dataTableEditor.getEditorModel().setProcessingBindings(false);
    dataTableEditor.updateToolbarButtons();
  }

  protected void setEditorEnabled(boolean enabled)
  {
    // Enabling clears read-only mode and disabling sets it, followed by a full reinit.
    dataTableEditor.getEditorModel().setReadOnly(!enabled);
    dataTableEditor.reinit();
  }

  public void processCellBindings(String fname, int record)
  {
    // Runs the bindings of one cell as a normal update, not as initialisation.
    processBindings(fname, record, false);
  }

  @Override
  public void writeReference(int method, Reference ref, Reference cause, Object value) throws BindingException
  {
    // && binds tighter than ||, so method 4 always takes the locked path and method 1 takes it
    // only when the editor model is async; every other method goes straight to the base class.
    if (method == 4 || method == 1 && dataTableEditor.getEditorModel().isAsync())
    {
      WriteReferenceRunnable runnable = new WriteReferenceRunnable(method, ref, cause, value);
      // The write runs under the session lock; its BindingException is stored in the runnable and
      // rethrown here on the calling thread, and render runs only when no error occurred.
      dataTableEditor.getSessionContext().lockAndExecute(runnable);
      if (runnable.getError() != null)
      {
        throw runnable.getError();
      }
      dataTableEditor.getSessionContext().render();
    }
    else
    {
      super.writeReference(method, ref, cause, value);
    }
  }

  /**
   * Carries the arguments of one reference write into the session lock and keeps the
   * BindingException that run cannot throw.
   */
  private class WriteReferenceRunnable implements Runnable
  {

    private BindingException error;

    private int method;

    private Reference ref;

    private Reference cause;

    private Object value;

    public WriteReferenceRunnable(int method, Reference ref, Reference cause, Object value)
    {
      this.method = method;
      this.ref = ref;
      this.cause = cause;
      this.value = value;
    }

    @Override
    public void run()
    {
      try
      {
        // Calls the base implementation directly, so the write does not come back through the
        // override and its lock path.
        WebBindingProvider.super.writeReference(method, ref, cause, value);
      }
      catch (BindingException e)
      {
        error = e;
      }
    }

    public BindingException getError()
    {
      return error;
    }
  }

}
