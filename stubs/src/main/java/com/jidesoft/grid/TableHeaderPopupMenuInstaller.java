// Stand-in for a commercial grid component suite: shows a popup menu on the table header, filled by
// the registered customizers.
package com.jidesoft.grid;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

public class TableHeaderPopupMenuInstaller
{
  private final JTable table;
  private final List<TableHeaderPopupMenuCustomizer> customizers = new CopyOnWriteArrayList<TableHeaderPopupMenuCustomizer>();
  private JTableHeader header;

  private final MouseAdapter mouseListener = new MouseAdapter()
  {
    @Override
    public void mousePressed(MouseEvent e)
    {
      maybeShowPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
      maybeShowPopup(e);
    }
  };

  public TableHeaderPopupMenuInstaller(JTable table)
  {
    this.table = table;
    install(table.getTableHeader());
    table.addPropertyChangeListener("tableHeader", new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent evt)
      {
        install((JTableHeader) evt.getNewValue());
      }
    });
  }

  private void install(JTableHeader newHeader)
  {
    if (header != null)
    {
      header.removeMouseListener(mouseListener);
    }
    header = newHeader;
    if (header != null)
    {
      header.addMouseListener(mouseListener);
    }
  }

  public void addTableHeaderPopupMenuCustomizer(TableHeaderPopupMenuCustomizer customizer)
  {
    customizers.add(customizer);
  }

  public void removeTableHeaderPopupMenuCustomizer(TableHeaderPopupMenuCustomizer customizer)
  {
    customizers.remove(customizer);
  }

  public void uninstallListeners()
  {
    install(null);
  }

  private void maybeShowPopup(MouseEvent e)
  {
    if (!e.isPopupTrigger() || header == null || customizers.isEmpty())
    {
      return;
    }
    int column = header.columnAtPoint(e.getPoint());
    JPopupMenu popup = new JPopupMenu();
    for (TableHeaderPopupMenuCustomizer c : customizers)
    {
      c.customizePopupMenu(header, popup, column);
    }
    if (popup.getComponentCount() > 0)
    {
      popup.show(header, e.getX(), e.getY());
    }
  }

  public JTable getTable()
  {
    return table;
  }
}
