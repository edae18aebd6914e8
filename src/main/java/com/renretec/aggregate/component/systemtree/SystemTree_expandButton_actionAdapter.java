/*
 * Forwards action events from the expand button to SystemTree's expand handler, so SystemTree
 * needs no ActionListener of its own.
 */
package com.renretec.aggregate.component.systemtree;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SystemTree_expandButton_actionAdapter implements ActionListener
{
  private final SystemTree adaptee;

  SystemTree_expandButton_actionAdapter(SystemTree adaptee)
  {
    this.adaptee = adaptee;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    adaptee.expandButton_actionPerformed(e);
  }
}
