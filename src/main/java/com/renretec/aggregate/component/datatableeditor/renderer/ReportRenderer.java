/*
 * Shows report cells whose values are Data objects. A cell shows the report's name, or a localized
 * click-to-open prompt when there is none. Activating a cell loads the report bytes if needed and
 * shows them in a maximized JasperReports viewer dialog. activate reads the value from the
 * editor's table and fetches missing content through the model's context manager.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

import net.sf.jasperreports.view.JRViewer;

public class ReportRenderer extends DefaultTableCellRenderer implements ActiveRenderer
{
  /**
   * Empty border giving five pixels of padding left and right of the label text.
   */
  private static final Border BORDER = BorderFactory.createEmptyBorder(0, 5, 0, 5);
  
  private final DataTableEditor editor;
  
  public ReportRenderer(DataTableEditor dataTableEditor)
  {
    this.editor = dataTableEditor;
  }
  
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    // Values must be Data or null; any other type raises ClassCastException here.
    Data reportData = (Data) value;
    
    String cellText = reportData != null && reportData.getName() != null ? reportData.getName() : Pres.get().getString("mClickToOpen");
    
    // DefaultTableCellRenderer is itself a JLabel and returns itself configured with the text, so
    // the cast holds.
    JLabel label = (JLabel)super.getTableCellRendererComponent(table, cellText, isSelected, hasFocus, row, column);
    
    label.setBorder(BORDER);
    
    return label;
  }
  
  @Override
  public boolean activate(int row, int column)
  {
    try
    {
      Object value = editor.getTable().getValueAt(row, column);
      
      if (value == null)
      {
        // An empty cell returns false without opening anything; every other path that completes
        // returns true.
        return false;
      }
      
      Data reportData = (Data) value;
      
      // Bytes are fetched only when absent, and getData is read again afterwards to pick up what
      // fetchData loaded.
      if (reportData.getData() == null)
      {
        reportData.fetchData(editor.getModel().getContextManager(), null);
      }
      
      byte[] reportFileData = reportData.getData();
      
      // If fetching still yields no bytes, only a warning is logged and no dialog is shown.
      if (reportFileData == null)
      {
        Log.DATATABLEEDITOR.warn("Report data is empty");
        return true;
      }
      
      JRViewer jrViewer = new JRViewer(new ByteArrayInputStream(reportFileData), false);
      jrViewer.setFitWidthZoomRatio();
      
      final String reportTitle = reportData.getName() != null ? reportData.getName() : Cres.get().getString("report");
      OkCancelDialog dialog = new OkCancelDialog(editor.getOwner(), reportTitle, true, false);
      dialog.setMainComponent(jrViewer);
      // Packing is turned off before maximize and run, so the dialog keeps the maximized size.
      dialog.setPackOnRun(false);
      dialog.maximize();
      dialog.run();
      
      return true;
    } catch (Exception ex)
    {
      // Any failure, including fetch and viewer errors, is rethrown unchecked with the original
      // message and cause.
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  @Override
  public boolean shouldUseWhiteBackground()
  {
    return true;
  }
  
  @Override
  public List<JMenuItem> getContextMenuItems(int row, int column)
  {
    return null;
  }
  
  @Override
  public String getPresentation(int row, int column)
  {
    return null;
  }
}
