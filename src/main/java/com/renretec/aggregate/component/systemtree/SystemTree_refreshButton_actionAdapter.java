/*
 * Forwards action events from the refresh button to SystemTree's refresh handler, so SystemTree
 * needs no ActionListener of its own.
 */
package com.renretec.aggregate.component.systemtree;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SystemTree_refreshButton_actionAdapter implements ActionListener
{
  private final SystemTree adaptee;

  SystemTree_refreshButton_actionAdapter(SystemTree adaptee)
  {
    this.adaptee = adaptee;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    adaptee.refreshButton_actionPerformed(e);
  }
}
