// Stand-in for a commercial dashboard component: a panel of gadget columns, each a vertical box.
package com.jidesoft.dashboard;

import com.jidesoft.swing.JideBoxLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class Dashboard extends JPanel
{
  private final List<JPanel> columns = new ArrayList<JPanel>();
  private boolean columnResizable;
  private boolean showGripper = true;
  private final SingleDashboardHolder holder;

  public Dashboard()
  {
    this(null);
  }

  Dashboard(SingleDashboardHolder holder)
  {
    this.holder = holder;
    setColumnCount(1);
  }

  public void setColumnCount(int count)
  {
    List<Component> kept = new ArrayList<Component>();
    for (JPanel column : columns)
    {
      for (Component c : column.getComponents())
      {
        kept.add(c);
      }
    }
    removeAll();
    columns.clear();
    count = Math.max(1, count);
    setLayout(new GridLayout(1, count, 0, 0));
    for (int i = 0; i < count; i++)
    {
      JPanel column = holder != null ? holder.createNormalGadgetContainer(columnResizable) : createColumn();
      columns.add(column);
      add(column);
    }
    for (Component c : kept)
    {
      columns.get(0).add(c);
    }
    revalidate();
  }

  static JPanel createColumn()
  {
    JPanel column = new JPanel();
    column.setOpaque(false);
    column.setLayout(new JideBoxLayout(column, JideBoxLayout.Y_AXIS));
    return column;
  }

  public int getColumnCount()
  {
    return columns.size();
  }

  public Container getGadgetContainer(int column)
  {
    return columns.get(Math.max(0, Math.min(column, columns.size() - 1)));
  }

  public GadgetComponent[] getGadgetComponents()
  {
    List<GadgetComponent> res = new ArrayList<GadgetComponent>();
    for (JPanel column : columns)
    {
      for (Component c : column.getComponents())
      {
        if (c instanceof GadgetComponent)
        {
          res.add((GadgetComponent) c);
        }
      }
    }
    return res.toArray(new GadgetComponent[res.size()]);
  }

  /**
   * Places a component into a column at a row; a negative row appends it.
   */
  public void addGadgetComponent(GadgetComponent gc, int column, int row)
  {
    Container container = getGadgetContainer(column);
    Component c = (Component) gc;
    if (row < 0 || row > container.getComponentCount())
    {
      container.add(c, JideBoxLayout.FLEXIBLE);
    }
    else
    {
      container.add(c, JideBoxLayout.FLEXIBLE, row);
    }
    revalidate();
    repaint();
  }

  public boolean removeGadgetComponent(GadgetComponent gc)
  {
    Component c = (Component) gc;
    for (JPanel column : columns)
    {
      if (c.getParent() == column)
      {
        column.remove(c);
        revalidate();
        repaint();
        return true;
      }
    }
    return false;
  }

  public boolean isColumnResizable()
  {
    return columnResizable;
  }

  public void setColumnResizable(boolean columnResizable)
  {
    this.columnResizable = columnResizable;
  }

  public boolean isShowGripper()
  {
    return showGripper;
  }

  public void setShowGripper(boolean showGripper)
  {
    this.showGripper = showGripper;
  }
}
