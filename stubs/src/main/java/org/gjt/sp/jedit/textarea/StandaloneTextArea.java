// Stand-in for a text editor component (jEdit) used outside its application: a plain Swing text
// area with a line-number gutter, soft wrap and line limit from the settings, and no highlighting.
package org.gjt.sp.jedit.textarea;

import org.gjt.sp.jedit.IPropertyManager;
import org.gjt.sp.jedit.buffer.JEditBuffer;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.CaretListener;

public class StandaloneTextArea extends JPanel
{
  private final IPropertyManager propertyManager;
  private final JTextArea textArea = new JTextArea();
  private final Gutter gutter = new Gutter(textArea);
  private final JEditBuffer buffer = new JEditBuffer(textArea.getDocument());

  public StandaloneTextArea(IPropertyManager propertyManager)
  {
    super(new BorderLayout());
    this.propertyManager = propertyManager;
    textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    // Only "soft" wraps; jEdit's "hard" wrap setting is treated here as no wrap.
    boolean softWrap = "soft".equals(getProperty("buffer.wrap"));
    textArea.setLineWrap(softWrap);
    textArea.setWrapStyleWord(softWrap);
    String tabSize = getProperty("buffer.tabSize");
    if (tabSize != null)
    {
      try
      {
        textArea.setTabSize(Integer.parseInt(tabSize.trim()));
      }
      catch (NumberFormatException ex)
      {
        // the default tab size stays
      }
    }
    JScrollPane scroll = new JScrollPane(textArea);
    scroll.setRowHeaderView(gutter);
    add(scroll, BorderLayout.CENTER);
  }

  private String getProperty(String name)
  {
    return propertyManager != null ? propertyManager.getProperty(name) : null;
  }

  public Gutter getGutter()
  {
    return gutter;
  }

  public JEditBuffer getBuffer()
  {
    return buffer;
  }

  public String getText()
  {
    return textArea.getText();
  }

  public void setText(String text)
  {
    textArea.setText(text);
  }

  public String getSelectedText()
  {
    return textArea.getSelectedText();
  }

  public void setSelection(Selection selection)
  {
    if (selection == null)
    {
      textArea.select(textArea.getCaretPosition(), textArea.getCaretPosition());
    }
    else
    {
      textArea.select(selection.getStart(), selection.getEnd());
    }
  }

  public int getCaretPosition()
  {
    return textArea.getCaretPosition();
  }

  public void setCaretPosition(int position)
  {
    textArea.setCaretPosition(Math.max(0, Math.min(position, textArea.getDocument().getLength())));
  }

  public void goToBufferEnd(boolean select)
  {
    int end = textArea.getDocument().getLength();
    if (select)
    {
      textArea.moveCaretPosition(end);
    }
    else
    {
      textArea.setCaretPosition(end);
    }
  }

  public void addCaretListener(CaretListener l)
  {
    textArea.addCaretListener(l);
  }

  public void removeCaretListener(CaretListener l)
  {
    textArea.removeCaretListener(l);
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
