/*
 * Relays mouse press, release and click events on the tree to the matching SystemTree handler
 * methods; every other mouse event keeps MouseAdapter's empty default.
 */
package com.renretec.aggregate.component.systemtree;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SystemTree_tree_mouseAdapter extends MouseAdapter
{
  private final SystemTree adaptee;

  SystemTree_tree_mouseAdapter(SystemTree adaptee)
  {
    this.adaptee = adaptee;
  }

  @Override
  public void mousePressed(MouseEvent e)
  {
    adaptee.tree_mousePressed(e);
  }

  @Override
  public void mouseReleased(MouseEvent e)
  {
    adaptee.tree_mouseReleased(e);
  }

  @Override
  public void mouseClicked(MouseEvent e)
  {
    adaptee.tree_mouseClicked(e);
  }
}
