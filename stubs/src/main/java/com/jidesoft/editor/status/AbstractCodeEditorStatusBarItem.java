// Stand-in for a commercial code editor component: one labelled item of the editor's status bar.
package com.jidesoft.editor.status;

import com.jidesoft.editor.CodeEditor;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class AbstractCodeEditorStatusBarItem extends JPanel
{
  private final JLabel label = new JLabel();
  private boolean configured;

  protected AbstractCodeEditorStatusBarItem()
  {
    super(new BorderLayout());
    add(label, BorderLayout.CENTER);
  }

  protected JLabel getLabel()
  {
    return label;
  }

  /**
   * Sets up the label once, before the item is first shown.
   */
  protected void configureLabel(JLabel label)
  {
    label.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
  }

  @Override
  public void addNotify()
  {
    super.addNotify();
    if (!configured)
    {
      configured = true;
      configureLabel(label);
      initialize();
    }
  }

  public abstract void initialize();

  public abstract void registerListener(CodeEditor editor);

  public abstract void unregisterListener(CodeEditor editor);
}
