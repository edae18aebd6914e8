// Stand-in for a commercial grid component suite: base of the header popup menu customizers, with
// the item texts looked up by key.
package com.jidesoft.grid;

import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public abstract class AbstractPopupMenuCustomizer implements TableHeaderPopupMenuCustomizer
{
  /**
   * Fixed English texts in this stub; the library reads them from localized resource bundles.
   */
  private static final Map<String, String> TEXTS = new HashMap<String, String>();

  static
  {
    TEXTS.put("TableColumnChooser.autoResize", "Auto-resize Column");
    TEXTS.put("TableColumnChooser.autoResizeAll", "Auto-resize All Columns");
    TEXTS.put("TableColumnChooser.hide", "Hide Column");
    TEXTS.put("TableColumnChooser.otherColumns", "Show All Columns");
    TEXTS.put("TableColumnChooser.resetColumns", "Reset Columns");
    TEXTS.put("TableColumnChooser.more", "More Columns...");
    TEXTS.put("TableColumnChooser.selectAll", "Select All");
    TEXTS.put("TableColumnChooser.selectNone", "Clear Selection");
    TEXTS.put("GroupTable.group", "Group This Column");
    TEXTS.put("GroupTable.ungroup", "Ungroup");
    TEXTS.put("GroupTable.expandAll", "Expand All");
    TEXTS.put("GroupTable.collapseAll", "Collapse All");
    TEXTS.put("Sort.ascending", "Sort Ascending");
    TEXTS.put("Sort.descending", "Sort Descending");
  }

  protected String getResourceString(String key)
  {
    String text = TEXTS.get(key);
    return text != null ? text : key;
  }

  protected JMenuItem addItem(JPopupMenu popup, String key, ActionListener action)
  {
    JMenuItem item = new JMenuItem(getResourceString(key));
    item.addActionListener(action);
    popup.add(item);
    return item;
  }
}
