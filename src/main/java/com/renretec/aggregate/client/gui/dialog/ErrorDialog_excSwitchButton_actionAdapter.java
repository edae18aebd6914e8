/*
 * Forwards details button action events to ErrorDialog.excSwitchButton_actionPerformed, which
 * toggles the details area.
 */
package com.renretec.aggregate.client.gui.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ErrorDialog_excSwitchButton_actionAdapter implements ActionListener
{
  private final ErrorDialog adaptee;
  
  ErrorDialog_excSwitchButton_actionAdapter(final ErrorDialog adaptee)
  {
    this.adaptee = adaptee;
  }
  
  @Override
  public void actionPerformed(final ActionEvent e)
  {
    adaptee.excSwitchButton_actionPerformed(e);
  }
}
