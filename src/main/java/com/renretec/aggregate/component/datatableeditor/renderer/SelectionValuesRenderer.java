/*
 * Renders list or combo box entries of a field's selection values as their display text, looked up
 * in the choice map through EditorUtils.
 */
package com.renretec.aggregate.component.datatableeditor.renderer;

import com.renretec.aggregate.component.datatableeditor.EditorUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.SwingConstants;

public class SelectionValuesRenderer extends DefaultListCellRenderer
{

  /**
   * Sentinel item that this renderer turns into null before lookup.
   */
  public final static Object NULL = new Object();
  public final static int COMBO_BOX_MAX_WIDTH = 300;
  private final Map selectionValues;

  public SelectionValuesRenderer(Map selectionValues)
  {
    this.selectionValues = selectionValues;

    setHorizontalAlignment(SwingConstants.LEFT);
    setMaximumSize(new Dimension(COMBO_BOX_MAX_WIDTH, getMaximumSize().height));

    // Stops Swing from treating text beginning with <html> as markup, so choice labels are shown
    // literally.
    putClientProperty("html.disable", Boolean.TRUE);
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
  {
    // The sentinel is matched by identity and passed on as null, so it is looked up like a missing
    // value.
    Object valueToProcess = value != NULL ? value : null;
    return super.getListCellRendererComponent(list, EditorUtils.getChoicedValueRepresentation(selectionValues, valueToProcess), index, isSelected, cellHasFocus);
  }
}
