// Stand-in for a text editor component (jEdit): the text of an editor with its properties and mode,
// kept in a Swing document.
package org.gjt.sp.jedit.buffer;

import org.gjt.sp.jedit.Mode;

import java.util.HashMap;
import java.util.Map;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class JEditBuffer
{
  private final Document document;
  private final Map<String, Object> props = new HashMap<String, Object>();
  private Mode mode;

  public JEditBuffer(Document document)
  {
    this.document = document;
  }

  public Document getDocument()
  {
    return document;
  }

  public Object getProperty(String name)
  {
    // Only the buffer's own properties are searched, while jEdit's buffer also falls back to its
    // mode's properties.
    return props.get(name);
  }

  public void setProperty(String name, Object value)
  {
    props.put(name, value);
  }

  public Mode getMode()
  {
    return mode;
  }

  public void setMode(Mode mode)
  {
    this.mode = mode;
  }

  public int getLength()
  {
    return document.getLength();
  }

  public String getText()
  {
    return getText(0, document.getLength());
  }

  public String getText(int start, int length)
  {
    try
    {
      return document.getText(start, length);
    }
    catch (BadLocationException ex)
    {
      throw new IndexOutOfBoundsException(ex.getMessage());
    }
  }

  public void insert(int offset, String text)
  {
    try
    {
      document.insertString(offset, text, null);
    }
    catch (BadLocationException ex)
    {
      throw new IndexOutOfBoundsException(ex.getMessage());
    }
  }

  public void remove(int offset, int length)
  {
    try
    {
      document.remove(offset, length);
    }
    catch (BadLocationException ex)
    {
      throw new IndexOutOfBoundsException(ex.getMessage());
    }
  }
}
