// Stand-in for a commercial grid component suite: edits an IPv4 address cell as text, refusing text
// that is not four numbers of 0-255.
package com.jidesoft.grid;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

public class IPAddressCellEditor extends DefaultCellEditor
{
  public IPAddressCellEditor()
  {
    super(new JTextField());
  }

  public static boolean isValidAddress(String text)
  {
    if (text == null)
    {
      return false;
    }
    String[] parts = text.trim().split("\\.", -1);
    if (parts.length != 4)
    {
      return false;
    }
    for (String p : parts)
    {
      if (p.length() == 0 || p.length() > 3)
      {
        return false;
      }
      for (char c : p.toCharArray())
      {
        if (!Character.isDigit(c))
        {
          return false;
        }
      }
      if (Integer.parseInt(p) > 255)
      {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean stopCellEditing()
  {
    JTextField field = (JTextField) getComponent();
    String text = field.getText();
    if (text != null && text.trim().length() > 0 && !isValidAddress(text))
    {
      field.setBorder(BorderFactory.createLineBorder(Color.RED));
      return false;
    }
    field.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    return super.stopCellEditing();
  }

  @Override
  public Object getCellEditorValue()
  {
    Object v = super.getCellEditorValue();
    return v != null ? v.toString().trim() : null;
  }
}
