/*
 * Bean holding the column widths of a data table editor, keyed by model column index, e.g. {0=120,
 * 2=60}; a column absent from the map has no saved width.
 */
package com.renretec.aggregate.component.datatableeditor;

import java.util.Map;

/**
 * Saved layout of a data table editor: column widths by model column index.
 */
public class EditorFrameData
{
  private Map<Integer, Integer> columnsWidth;
  
  public EditorFrameData()
  {
  }
  
  public EditorFrameData(Map<Integer, Integer> columnsWidth)
  {
    this.columnsWidth = columnsWidth;
  }
  
  public Map<Integer, Integer> getColumnsWidth()
  {
    return columnsWidth;
  }
  
  public void setColumnsWidth(Map<Integer, Integer> columnsWidth)
  {
    this.columnsWidth = columnsWidth;
  }
}
