// Stand-in for a commercial shortcut editing component: a table of the actions and their key strokes,
// the key stroke typed as text (e.g. "ctrl shift F"); edits are written back at once, or only on
// apply when not immediate.
package com.jidesoft.shortcut;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;

public class ShortcutEditor extends JPanel
{
  private final ShortcutSchemaManager manager;
  private final boolean immediate;
  private final List<String> actions = new ArrayList<String>();
  private final List<KeyStroke> strokes = new ArrayList<KeyStroke>();

  public ShortcutEditor(ShortcutSchemaManager manager, boolean immediate)
  {
    super(new BorderLayout());
    this.manager = manager;
    this.immediate = immediate;
    for (Map.Entry<String, KeyStroke> e : manager.getShortcuts().entrySet())
    {
      actions.add(e.getKey());
      strokes.add(e.getValue());
    }
    JTable table = new JTable(new AbstractTableModel()
    {
      public int getRowCount()
      {
        return actions.size();
      }

      public int getColumnCount()
      {
        return 2;
      }

      @Override
      public String getColumnName(int column)
      {
        return column == 0 ? "Action" : "Shortcut";
      }

      public Object getValueAt(int row, int column)
      {
        if (column == 0)
        {
          return actions.get(row);
        }
        KeyStroke ks = strokes.get(row);
        return ks != null ? ks.toString().replace("pressed ", "") : "";
      }

      @Override
      public boolean isCellEditable(int row, int column)
      {
        return column == 1;
      }

      @Override
      public void setValueAt(Object value, int row, int column)
      {
        String text = value != null ? value.toString().trim() : "";
        KeyStroke ks = text.length() == 0 ? null : KeyStroke.getKeyStroke(text.replaceAll("\\s+(\\S+)$", " pressed $1"));
        if (ks == null && text.length() > 0)
        {
          ks = KeyStroke.getKeyStroke(text);
        }
        if (ks == null && text.length() > 0)
        {
          return;
        }
        strokes.set(row, ks);
        if (immediate)
        {
          ShortcutEditor.this.manager.setShortcut(actions.get(row), ks);
        }
        fireTableCellUpdated(row, column);
      }
    });
    add(new JScrollPane(table), BorderLayout.CENTER);
  }

  /**
   * Writes the edited key strokes to the manager.
   */
  public void apply()
  {
    for (int i = 0; i < actions.size(); i++)
    {
      manager.setShortcut(actions.get(i), strokes.get(i));
    }
  }
}
