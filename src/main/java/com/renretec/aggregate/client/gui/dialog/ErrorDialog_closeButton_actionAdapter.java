/*
 * Forwards Close button action events to ErrorDialog.closeButton_actionPerformed, which disposes
 * the dialog.
 */
package com.renretec.aggregate.client.gui.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ErrorDialog_closeButton_actionAdapter implements ActionListener
{
  private final ErrorDialog adaptee;
  
  ErrorDialog_closeButton_actionAdapter(final ErrorDialog adaptee)
  {
    this.adaptee = adaptee;
  }
  
  @Override
  public void actionPerformed(final ActionEvent e)
  {
    adaptee.closeButton_actionPerformed(e);
  }
}
