/*
 * Forwards action events from the collapse button to SystemTree's collapse handler, so SystemTree
 * needs no ActionListener of its own.
 */
package com.renretec.aggregate.component.systemtree;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SystemTree_collapseButton_actionAdapter implements ActionListener
{
  private final SystemTree adaptee;

  SystemTree_collapseButton_actionAdapter(SystemTree adaptee)
  {
    this.adaptee = adaptee;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    adaptee.collapseButton_actionPerformed(e);
  }
}
