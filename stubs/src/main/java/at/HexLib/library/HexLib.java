// Stand-in for a hex editor component: the bytes as editable hex pairs, 16 to a line, with a
// read-only text view beside them.
package at.HexLib.library;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.ByteArrayOutputStream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class HexLib extends JPanel
{
  private static final int BYTES_PER_LINE = 16;

  private final JTextArea hexArea = new JTextArea();
  private final JTextArea textArea = new JTextArea();

  public HexLib()
  {
    super(new BorderLayout());
    Font font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
    hexArea.setFont(font);
    textArea.setFont(font);
    textArea.setEditable(false);
    hexArea.getDocument().addDocumentListener(new DocumentListener()
    {
      public void insertUpdate(DocumentEvent e)
      {
        updateText();
      }

      public void removeUpdate(DocumentEvent e)
      {
        updateText();
      }

      public void changedUpdate(DocumentEvent e)
      {
      }
    });
    JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(hexArea), new JScrollPane(textArea));
    split.setResizeWeight(0.75);
    add(split, BorderLayout.CENTER);
    setByteContent(new byte[0]);
  }

  public void setByteContent(byte[] content)
  {
    StringBuilder sb = new StringBuilder();
    if (content != null)
    {
      for (int i = 0; i < content.length; i++)
      {
        if (i > 0)
        {
          sb.append(i % BYTES_PER_LINE == 0 ? '\n' : ' ');
        }
        sb.append(String.format("%02X", content[i] & 0xFF));
      }
    }
    hexArea.setText(sb.toString());
    hexArea.setCaretPosition(0);
  }

  /**
   * The bytes of the hex pairs typed; characters that are not hex digits separate nothing and are
   * skipped, and a trailing single digit is read as the low half of a byte.
   */
  public byte[] getByteContent()
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int high = -1;
    for (char c : hexArea.getText().toCharArray())
    {
      int d = Character.digit(c, 16);
      if (d < 0)
      {
        continue;
      }
      if (high < 0)
      {
        high = d;
      }
      else
      {
        out.write(high * 16 + d);
        high = -1;
      }
    }
    if (high >= 0)
    {
      out.write(high);
    }
    return out.toByteArray();
  }

  private void updateText()
  {
    byte[] b = getByteContent();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < b.length; i++)
    {
      if (i > 0 && i % BYTES_PER_LINE == 0)
      {
        sb.append('\n');
      }
      char c = (char) (b[i] & 0xFF);
      sb.append(c >= 32 && c < 127 ? c : '.');
    }
    textArea.setText(sb.toString());
  }
}
