/*
 * Renders a data table widget as a DataTableEditor. In interactive mode it writes edits back to
 * the widget through one listener, which moves to each newly created editor and is detached on
 * stop.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.WDataTableEditor;
import com.renretec.aggregate.common.widget.context.WDataTableEditorContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;
import com.renretec.aggregate.component.datatableeditor.TableEditorAdapter;
import com.renretec.aggregate.component.datatableeditor.TableEditorEvent;

public class DataTableEditorSwingRenderer extends DefaultSwingComponentRenderer<WDataTableEditor, WDataTableEditorContext, DataTableEditor, SwingRendererSupport>
{  
  /**
   * On each data change, any cell edit in progress is stopped first, then the editor's table is
   * stored on the widget. The listener reads the dte field, so it uses whichever editor was
   * created last.
   */
  private final TableEditorAdapter listener = new TableEditorAdapter()
  {
    @Override
    public void dataChanged(TableEditorEvent e)
    {
      dte.stopEditing();
      getComponent().setDataTable(dte.getDataTable());
    }
  };
  
  private DataTableEditor dte;

  public DataTableEditorSwingRenderer(WDataTableEditorContext dte, AbstractSwingWidgetEngine engine)
  {
    super(dte, engine);
  }

  @Override
  public DataTableEditor createRender()
  {
    // The listener is detached from the previous editor before that editor is replaced, so a
    // discarded editor no longer writes to the widget.
    if (getRendererSupport().isInteractive() && dte != null)
    {
      dte.removeListener(listener);
    }
    
    WDataTableEditor editorComponent = getComponent();
    // The editor is read-only when the renderer is not interactive or when the widget is disabled.
    boolean readOnly = !getRendererSupport().isInteractive() || !editorComponent.isEnabled();
    
    dte = new DataTableEditor(getEngine().getMainFrame(), editorComponent.getDataTable(), null, readOnly, true, true, true);
    
    if (getRendererSupport().isInteractive())
    {
      dte.addListener(listener);
    }
    
    dte.setToolbarVisible(false);
    dte.setColumnPreferredWidthIncrease(0);
    dte.start();
    
    return dte;
  }
  
  @Override
  public void componentPropertyChanged(String prop)
  {
    // Base handling runs first; the helper then repaints or updates the read-only state on the
    // current render.
    super.componentPropertyChanged(prop);
    
    DataTableEditorHelper.dataTableEditorPropertyChanged(getComponentContext(), prop, getRender());
  }
  
  @Override
  public void stop()
  {
    if (getRendererSupport().isInteractive() && dte != null)
    {
      dte.removeListener(listener);
    }
    
    super.stop();
  }
}
