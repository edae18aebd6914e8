// Stand-in for a text editor component (jEdit): the line-number margin of a text area.
package org.gjt.sp.jedit.textarea;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

public class Gutter extends JComponent
{
  private final JTextArea textArea;
  private boolean gutterEnabled = true;

  public Gutter(JTextArea textArea)
  {
    this.textArea = textArea;
    setForeground(Color.GRAY);
    textArea.getDocument().addDocumentListener(new DocumentListener()
    {
      public void insertUpdate(DocumentEvent e)
      {
        revalidate();
        repaint();
      }

      public void removeUpdate(DocumentEvent e)
      {
        revalidate();
        repaint();
      }

      public void changedUpdate(DocumentEvent e)
      {
      }
    });
  }

  public boolean isGutterEnabled()
  {
    return gutterEnabled;
  }

  public void setGutterEnabled(boolean gutterEnabled)
  {
    this.gutterEnabled = gutterEnabled;
    setVisible(gutterEnabled);
  }

  @Override
  public Dimension getPreferredSize()
  {
    FontMetrics fm = getFontMetrics(textArea.getFont());
    int lines = Math.max(1, textArea.getLineCount());
    int w = fm.stringWidth(String.valueOf(lines)) + 8;
    return new Dimension(w, textArea.getPreferredSize().height);
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    Rectangle clip = g.getClipBounds();
    g.setFont(textArea.getFont());
    FontMetrics fm = g.getFontMetrics();
    Element root = textArea.getDocument().getDefaultRootElement();
    for (int i = 0; i < root.getElementCount(); i++)
    {
      try
      {
        Rectangle r = textArea.modelToView(root.getElement(i).getStartOffset());
        if (r == null || (clip != null && (r.y + r.height < clip.y || r.y > clip.y + clip.height)))
        {
          continue;
        }
        String s = String.valueOf(i + 1);
        g.drawString(s, getWidth() - fm.stringWidth(s) - 4, r.y + fm.getAscent());
      }
      catch (BadLocationException ex)
      {
        // nothing to draw for this line
      }
    }
  }
}
