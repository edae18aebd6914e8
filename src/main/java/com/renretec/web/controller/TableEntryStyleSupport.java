package com.renretec.web.controller;

import com.renretec.web.model.ActionMenu;
import com.renretec.web.model.CellEditor;

import java.awt.Color;

/**
 * Allows to set color, icon and context menu for different table entries.
 */
public interface TableEntryStyleSupport {

  /**
   * Allows to set context menu for different table entries.
   * @param ce {@link CellEditor} which context menu is to be created.
   * @param widgetsAllowed when this parameter is set to false that means that context menu is to be created only for "edit" or "view" action.
   * When this parameter is set to true that means that context menu is to be created even for actions like "add", "remove", etc.
   * @return ActionMenu for this ce. If ce has no menu that ActionMenu should be empty. It is not allowed to return <code>null</code> in this method.
   */
  public ActionMenu createContextMenu(CellEditor ce, boolean widgetsAllowed);


  /**
   * Allows to set color for different table entries.
   * @param ce {@link CellEditor} which color is to be returned.
   * @return Color for this ce. If ce has no color (standard color should be applied), this method should return <code>null</code>.
   */
  Color getColor(CellEditor ce);


  /**
   * Allows to set icon for different table entries.
   * @param ce {@link CellEditor} which icon is to be returned.
   * @return icon for this ce. If ce has no icon (standard icon should be applied), this method should return <code>null</code>.
   */
  String getIcon(CellEditor ce);

}
