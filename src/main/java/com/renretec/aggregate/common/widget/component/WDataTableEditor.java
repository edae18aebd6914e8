/*
 * Holds the settings of a table-editor widget component. These are the shown DataTable, the
 * TableFormat the editor uses, display and toolbar flags, and three processing expressions kept as
 * strings. Every setter stores the new value and then fires a property change with the old and new
 * values, so listeners learn of each edit. setDataTable(table, true) can also replace the format
 * with a clone of the table's own format, firing "tableFormat" before "dataTable". clone() gives
 * the copy its own table and format.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.context.WDataTableEditorContext;

/**
 * A table editor: shows a data table, lets the user change it and reports the changes.
 */
public class WDataTableEditor extends WAbstractComponent
{
  /**
   * Property name used for the event fired by setDataTable; the other setters use literal names.
   */
  public static final String V_DATA_TABLE = "dataTable";
  public static final int DEFAULT_WIDTH = 300;
  public static final int DEFAULT_HEIGHT = 150;
  /**
   * Built with the arguments 1 and 1 and a format string that embeds the localized "wFixedTable"
   * text from Cres.
   */
  public static final TableFormat VF_FIXED_TABLE = new TableFormat(1, 1, "<fixedTable><B><A=0><D=" + Cres.get().getString("wFixedTable") + ">");
  
  private DataTable dataTable;
  /**
   * Starts as a new empty TableFormat; setDataTable replaces it unless fixedFormat is set or
   * updateFormat is false.
   */
  private TableFormat tableFormat = new TableFormat();
  /**
   * When true, setDataTable never overwrites tableFormat, so a format set by hand survives loading
   * new tables.
   */
  private boolean fixedFormat = false;
  private boolean fixedTable = false;
  private boolean toolbar = true;
  private boolean allowVerticalMode = true;
  private String additionProcessingExpression;
  private String changeProcessingExpression;
  private String removalProcessingExpression;
  
  public WDataTableEditor(String name)
  {
    super(name, "dataTableEditor", WDataTableEditorContext.class, Cres.get().getString("wDataTableEditor"), "gb_component_datatableeditor", "ls_widgets_data_table_editor");
    // Every new editor starts at 300 by 150; callers may change the size afterwards.
    setWidth(DEFAULT_WIDTH);
    setHeight(DEFAULT_HEIGHT);
  }
  
  public TableFormat getTableFormat()
  {
    return tableFormat;
  }
  
  public void setTableFormat(TableFormat tableFormat)
  {
    // Keeps the previous format so the event carries both values; null is accepted and stored as
    // given.
    TableFormat old = this.tableFormat;
    this.tableFormat = tableFormat;
    firePropertyChange("tableFormat", old, tableFormat);
  }
  
  public boolean isFixedFormat()
  {
    return fixedFormat;
  }
  
  public void setFixedFormat(boolean fixedFormat)
  {
    boolean old = this.fixedFormat;
    this.fixedFormat = fixedFormat;
    firePropertyChange("fixedFormat", old, fixedFormat);
  }
  
  public boolean isFixedTable()
  {
    return fixedTable;
  }
  
  public void setFixedTable(boolean fixedTable)
  {
    boolean old = this.fixedTable;
    this.fixedTable = fixedTable;
    firePropertyChange("fixedTable", old, fixedTable);
  }
  
  public boolean isToolbar()
  {
    return toolbar;
  }
  
  public void setToolbar(boolean toolbar)
  {
    boolean old = this.toolbar;
    this.toolbar = toolbar;
    firePropertyChange("toolbar", old, toolbar);
  }
  
  public boolean isAllowVerticalMode()
  {
    return allowVerticalMode;
  }
  
  public void setAllowVerticalMode(boolean allowVerticalMode)
  {
    boolean old = this.allowVerticalMode;
    this.allowVerticalMode = allowVerticalMode;
    firePropertyChange("allowVerticalMode", old, allowVerticalMode);
  }
  
  public String getAdditionProcessingExpression()
  {
    return additionProcessingExpression;
  }
  
  public void setAdditionProcessingExpression(String additionProcessingExpression)
  {
    String old = this.additionProcessingExpression;
    this.additionProcessingExpression = additionProcessingExpression;
    firePropertyChange("additionProcessingExpression", old, additionProcessingExpression);
  }
  
  public String getChangeProcessingExpression()
  {
    return changeProcessingExpression;
  }
  
  public void setChangeProcessingExpression(String changeProcessingExpression)
  {
    String old = this.changeProcessingExpression;
    this.changeProcessingExpression = changeProcessingExpression;
    firePropertyChange("changeProcessingExpression", old, changeProcessingExpression);
  }
  
  public String getRemovalProcessingExpression()
  {
    return removalProcessingExpression;
  }
  
  public void setRemovalProcessingExpression(String removalProcessingExpression)
  {
    String old = this.removalProcessingExpression;
    this.removalProcessingExpression = removalProcessingExpression;
    firePropertyChange("removalProcessingExpression", old, removalProcessingExpression);
  }
  
  public DataTable getDataTable()
  {
    return dataTable;
  }
  
  public void setDataTable(DataTable dataTable)
  {
    setDataTable(dataTable, true);
  }
  
  /**
   * Sets the table shown; with updateFormat, a format that is not fixed follows the new table's
   * format.
   */
  public void setDataTable(DataTable dataTable, boolean updateFormat)
  {
    DataTable old = this.dataTable;
    this.dataTable = dataTable;
    // The format follows the table only when all four conditions hold. For example, with
    // fixedFormat false, updateFormat true and a table whose format is F, tableFormat becomes a
    // clone of F. A null table, a table without a format, or fixedFormat true leaves tableFormat
    // unchanged.
    if (updateFormat && !fixedFormat && dataTable != null && dataTable.getFormat() != null)
    {
      // Hands setTableFormat a clone, not the table's own format object, and so fires the
      // "tableFormat" event before the "dataTable" event below.
      setTableFormat(dataTable.getFormat().clone());
    }
    // The editor changes the table it shows in place: the same table handed back is a change
    firePropertyChange(V_DATA_TABLE, old != dataTable ? old : null, dataTable);
  }
  
  @Override
  public WDataTableEditor clone()
  {
    WDataTableEditor clone = (WDataTableEditor) super.clone();
    // The copy gets its own clones of dataTable and tableFormat instead of the original's
    // instances; a null field stays null.
    clone.dataTable = dataTable != null ? dataTable.clone() : null;
    clone.tableFormat = tableFormat != null ? tableFormat.clone() : null;
    return clone;
  }
}
