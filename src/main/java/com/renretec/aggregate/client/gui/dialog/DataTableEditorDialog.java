/*
 * Wraps a DataTableEditor in an OK/Cancel dialog whose size is fitted to the editor's preferred
 * size when it is packed. OK and All go ahead only when the editor's onOk returns true. Cancel,
 * Escape and window closing all pass through onCancel, so the editor's onCancel runs first. run
 * starts the editor once before showing it. showData opens a table for viewing. editData returns
 * the edited table on OK and null for any other option.
 */
package com.renretec.aggregate.client.gui.dialog;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

public class DataTableEditorDialog extends OkCancelDialog
{
  private final DataTableEditor dataTableEditor;
  
  public DataTableEditorDialog(final Window owner, final String title, final boolean modal, final boolean showAllButton, final DataTableEditor dte) throws HeadlessException
  {
    // This flag is derived from the editor's model, so dte must be non-null and fully built before
    // it is passed in.
    super(owner, title, modal, true, !dte.getModel().isReadOnly(), showAllButton);
    
    this.dataTableEditor = dte;
    
    // The editor gets this 700x500 at construction. When the dialog is packed, limitSize replaces
    // it with the preferred size plus 50 and 20, clamped. For example, a preferred size of 800x600
    // becomes 850x620, limited by the screen maximum.
    setSize(new Dimension(700, 500));
    setLimitSize(true);
    setPreferredWidthIncrease(50);
    setPreferredHeightIncrease(20);
    
    dataTableEditor.setAutoStartEditing(true);
    
    dataTableEditor.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    
    // If the icon resource is missing, only a warning is logged and the window keeps its default
    // icon.
    if (dataTableEditor.getIconId() != null)
    {
      ImageIcon icon = ResourceManager.getImageIcon(dataTableEditor.getIconId());
      if (icon != null)
      {
        setIconImage(icon.getImage());
      } else
      {
        Logger.getLogger("ag.data_table_editor").warn("Icon not available: " + dataTableEditor.getIconId());
      }
    }
    
    add(dte, BorderLayout.CENTER);
  }
  
  @Override
  protected void close()
  {
    // Escape runs the same cancel path as the Cancel button before disposing.
    onCancel();
    
    super.close();
  }
  
  public DataTableEditor getDataTableEditor()
  {
    return dataTableEditor;
  }
  
  @Override
  protected void onClosing()
  {
    // Window closing uses the cancel path instead of the base dispose, so the editor's onCancel
    // always runs.
    onCancel();
  }
  
  @Override
  public void onOk()
  {
    // If the editor rejects its input, the method returns early and the dialog stays open.
    if (!dataTableEditor.onOk())
      return;
    
    super.onOk();
  }
  
  @Override
  public void onCancel()
  {
    dataTableEditor.onCancel();
    
    super.onCancel();
  }
  
  @Override
  public void onAll()
  {
    if (!dataTableEditor.onOk())
      return;
    
    super.onAll();
  }
  
  @Override
  public int run()
  {
    // The isStarted guard keeps a second run from starting the editor again.
    if (!dataTableEditor.isStarted())
      dataTableEditor.start();
    
    return super.run();
  }
  
  public static void showData(final Window owner, final String title, final DataTable data)
  {
    DataTableEditor editor = new DataTableEditor(owner, data, true);
    DataTableEditorDialog dialog = new DataTableEditorDialog(owner, title, true, false, editor);
    
    dialog.run();
  }
  
  public static DataTable editData(final Window owner, final String title, final DataTable data)
  {
    DataTableEditor editor = new DataTableEditor(owner, data, false);
    DataTableEditorDialog dialog = new DataTableEditorDialog(owner, title, true, false, editor);
    
    // The editor's table is returned only for OK_OPTION; any other selected option gives null.
    if (dialog.run() == OK_OPTION)
      return editor.getDataTable();
    
    else
      return null;
  }
}
