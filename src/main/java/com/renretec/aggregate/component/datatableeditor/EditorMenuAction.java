/*
 * Base for menu commands in the data table editor: a subclass supplies execute, and createMenuItem
 * wraps it in a JMenuItem whose action, labelled with the description and icon, calls execute with
 * the entity, record and field captured when the item was built.
 */
package com.renretec.aggregate.component.datatableeditor;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.resource.ResourceManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

public abstract class EditorMenuAction {
  
  private String description;
  private String icon;
  
  public EditorMenuAction(String description) {
    this.description = description;
  }
  
  public EditorMenuAction(String description, String icon) {
    this(description);
    this.icon = icon;
  }
  
  /**
   * Called from the item's actionPerformed, on the event thread, with exactly the arguments given
   * to createMenuItem.
   */
  public abstract void execute(String entity, DataRecord dr, String field);
  
  public JMenuItem createMenuItem(final String entity, final DataRecord dr, final String field) {
    JMenuItem item = new JMenuItem();
    item.setAction(new AbstractAction(description, ResourceManager.getImageIcon(icon)) {
      
      @Override
      public void actionPerformed(ActionEvent e) {
        execute(entity, dr, field);
      }
    });
    
    return item;
  }

  public String getDescription() {
    return description;
  }

  public String getIcon() {
    return icon;
  }
  
  
}
