/*
 * Contract for a field editor panel: it holds a Data value, rebuilds its view from it, and exposes
 * its Swing panel.
 */
package com.renretec.aggregate.component.datatableeditor.editor;

import com.renretec.aggregate.common.data.Data;

import javax.swing.JComponent;

public interface DataFieldEditor 
{ 
  public void setData(Data data);

  public Data getData();
  
  public void reInitView();
  
  public JComponent getComponentPanel();
  
  public void onCellGetValue();
  
}
