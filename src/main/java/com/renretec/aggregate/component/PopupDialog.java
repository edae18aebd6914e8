/*
 * An undecorated dialog that hides itself, rather than being disposed, when it loses activation.
 * The same instance therefore keeps its contents and can be shown again.
 */
package com.renretec.aggregate.component;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * Undecorated window shown over a component, e.g. beside a table cell; it hides itself when the
 * user turns to another window.
 */
public class PopupDialog extends JDialog
{
  public PopupDialog(Window owner)
  {
    super(owner);
    setUndecorated(true);
    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowDeactivated(WindowEvent e)
      {
        setVisible(false);
      }
    });
  }
}
