// Stand-in for a commercial code editor component: the status bar under an editor, showing the caret
// line and column and the items added to it.
package com.jidesoft.editor.status;

import com.jidesoft.editor.CodeEditor;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;

public class CodeEditorStatusBar extends JPanel
{
  private final CodeEditor editor;
  private final JLabel caretLabel = new JLabel();

  public CodeEditorStatusBar(CodeEditor editor)
  {
    super(new FlowLayout(FlowLayout.RIGHT, 4, 1));
    this.editor = editor;
    super.addImpl(caretLabel, null, -1);
    final JTextComponent text = editor.getTextComponent();
    text.addCaretListener(new CaretListener()
    {
      public void caretUpdate(CaretEvent e)
      {
        updateCaret(text);
      }
    });
    updateCaret(text);
  }

  private void updateCaret(JTextComponent text)
  {
    int pos = text.getCaretPosition();
    try
    {
      int line = text.getDocument().getDefaultRootElement().getElementIndex(pos);
      int col = pos - text.getDocument().getDefaultRootElement().getElement(line).getStartOffset();
      caretLabel.setText((line + 1) + ":" + (col + 1));
    }
    catch (RuntimeException ex)
    {
      caretLabel.setText("");
    }
  }

  public CodeEditor getCodeEditor()
  {
    return editor;
  }

  @Override
  protected void addImpl(Component comp, Object constraints, int index)
  {
    super.addImpl(comp, constraints, index);
    if (comp instanceof AbstractCodeEditorStatusBarItem)
    {
      ((AbstractCodeEditorStatusBarItem) comp).registerListener(editor);
    }
  }

  @Override
  public void remove(Component comp)
  {
    if (comp instanceof AbstractCodeEditorStatusBarItem)
    {
      ((AbstractCodeEditorStatusBarItem) comp).unregisterListener(editor);
    }
    super.remove(comp);
  }
}
