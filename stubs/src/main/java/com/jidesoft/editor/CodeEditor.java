// Stand-in for a commercial code editor component: a plain monospaced text area with the shared
// key bindings, shown in a scroll pane overlay, and searchable with the served library's searchable.
package com.jidesoft.editor;

import com.jidesoft.swing.Searchable;
import com.jidesoft.swing.TextComponentSearchable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class CodeEditor extends JPanel
{
  private final JTextArea textArea = new JTextArea();
  private Searchable searchable;

  public CodeEditor()
  {
    super(new BorderLayout());
    textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    textArea.setTabSize(4);
    DefaultSettings.getDefaults().getInputHandler().install(textArea);
  }

  /**
   * The component to place on screen: the text area in a scroll pane.
   */
  public Component createOverlay()
  {
    removeAll();
    add(new JScrollPane(textArea), BorderLayout.CENTER);
    return this;
  }

  public synchronized Searchable getSearchable()
  {
    if (searchable == null)
    {
      searchable = new TextComponentSearchable(textArea);
    }
    return searchable;
  }

  public JTextArea getTextComponent()
  {
    return textArea;
  }

  public String getText()
  {
    return textArea.getText();
  }

  public void setText(String text)
  {
    textArea.setText(text);
    textArea.setCaretPosition(0);
  }

  public boolean isEditable()
  {
    return textArea.isEditable();
  }

  public void setEditable(boolean editable)
  {
    textArea.setEditable(editable);
  }

  @Override
  public boolean requestFocusInWindow()
  {
    return textArea.requestFocusInWindow();
  }
}
