/*
 * Wraps a single CellEditor built for one field format and value, and presents it as a renderable
 * with a title and an icon. The component owns the cell editor and shuts down the table editor
 * behind it on close.
 */
package com.renretec.web.model;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.web.SessionContext;

/**
 * Editor of a single value of the given field format (a combo box when the format has selection
 * values), shown in a toolbar or a dialog. The value is read and written through getCellEditor.
 */
public class Editor extends AbstractRenderable
{
  public static final String FACELET = "editor-facelet.xhtml";
  
  private final CellEditor cellEditor;
  private String title;
  private String icon;
  
  public Editor(SessionContext sessionContext, FieldFormat fieldFormat, Object value)
  {
    super(sessionContext);
    // Built once; getCellEditor always returns this same instance.
    cellEditor = CellEditor.createSingleFieldCellEditor(sessionContext, fieldFormat, value);
  }
  
  public CellEditor getCellEditor()
  {
    return cellEditor;
  }
  
  @Override
  public String getTitle()
  {
    return title;
  }
  
  public void setTitle(String title)
  {
    this.title = title;
  }
  
  /**
   * The icon set on the editor, else the one of its field format.
   */
  @Override
  public String getIcon()
  {
    if (icon != null)
      return icon;
    
    // Example: with no icon set and a format whose icon is "x", the result is "x"; with neither,
    // it is null.
    return cellEditor.getFieldFormat() != null ? cellEditor.getFieldFormat().getIcon() : null;
  }
  
  public void setIcon(String icon)
  {
    this.icon = icon;
  }
  
  @Override
  public String getFacelet()
  {
    // Names the template used to draw the editor.
    return FACELET;
  }
  
  /**
   * Close listeners run first, so they can still read the value; the table behind the cell is
   * shut down afterwards.
   */
  @Override
  public void close()
  {
    super.close();
    cellEditor.getEditor().shutdown();
  }
}
