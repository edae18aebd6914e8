// Stand-in for an on-screen keyboard component: buttons of a keyboard layout that type into a text
// field, with Shift, Backspace, Space and Enter.
package de.t68.utils.keyboard;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

public class VKeyboard extends JPanel
{
  private KeyboardLayout layout;
  private final int keyFontSize;
  private JTextField textField;
  private final JPanel keys = new JPanel();
  private final JToggleButton shift = new JToggleButton("Shift");

  public VKeyboard(KeyboardLayout layout, int keyFontSize, JTextField textField)
  {
    super(new BorderLayout());
    this.layout = layout;
    this.keyFontSize = keyFontSize > 0 ? keyFontSize : 12;
    this.textField = textField;
    add(textField, BorderLayout.NORTH);
    add(keys, BorderLayout.CENTER);
    shift.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        buildKeys();
      }
    });
    buildKeys();
  }

  private void buildKeys()
  {
    keys.removeAll();
    String[] rows = shift.isSelected() ? layout.getShiftedRows() : layout.getRows();
    keys.setLayout(new GridLayout(rows.length + 1, 1));
    Font font = new Font(Font.DIALOG, Font.PLAIN, keyFontSize);
    for (String row : rows)
    {
      JPanel line = new JPanel(new GridLayout(1, 0, 2, 2));
      for (final char ch : row.toCharArray())
      {
        JButton b = new JButton(String.valueOf(ch));
        b.setFont(font);
        b.setFocusable(false);
        b.setMargin(new java.awt.Insets(1, 1, 1, 1));
        b.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            type(String.valueOf(ch));
          }
        });
        line.add(b);
      }
      keys.add(line);
    }
    JPanel last = new JPanel(new GridLayout(1, 0, 2, 2));
    shift.setFont(font);
    shift.setFocusable(false);
    last.add(shift);
    last.add(button("Space", font, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        type(" ");
      }
    }));
    last.add(button("\u2190", font, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        backspace();
      }
    }));
    last.add(button("Enter", font, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (textField != null)
        {
          textField.postActionEvent();
        }
      }
    }));
    keys.add(last);
    keys.revalidate();
    keys.repaint();
  }

  private static JButton button(String text, Font font, ActionListener l)
  {
    JButton b = new JButton(text);
    b.setFont(font);
    b.setFocusable(false);
    b.addActionListener(l);
    return b;
  }

  private void type(String s)
  {
    if (textField != null && textField.isEditable())
    {
      textField.replaceSelection(s);
    }
    if (shift.isSelected())
    {
      shift.setSelected(false);
      buildKeys();
    }
  }

  private void backspace()
  {
    if (textField == null || !textField.isEditable())
    {
      return;
    }
    int start = textField.getSelectionStart();
    int end = textField.getSelectionEnd();
    if (start != end)
    {
      textField.replaceSelection("");
    }
    else if (start > 0)
    {
      textField.select(start - 1, start);
      textField.replaceSelection("");
    }
  }

  public void setTextField(JTextField textField)
  {
    this.textField = textField;
  }

  public JTextField getTextField()
  {
    return textField;
  }

  public KeyboardLayout getKeyboardLayout()
  {
    return layout;
  }

  public void setKeyboardLayout(KeyboardLayout layout)
  {
    if (layout != null)
    {
      this.layout = layout;
      buildKeys();
    }
  }

  public int getKeyFontSize()
  {
    return keyFontSize;
  }
}
