// Stand-in for a commercial grid component suite: edits a font name cell with a combo box of the
// installed font families.
package com.jidesoft.grid;

import java.awt.GraphicsEnvironment;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

public class FontNameCellEditor extends DefaultCellEditor
{
  public FontNameCellEditor()
  {
    super(new JComboBox<String>(fontNames()));
    ((JComboBox<?>) getComponent()).setEditable(true);
  }

  private static String[] fontNames()
  {
    try
    {
      return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    }
    catch (Throwable ex)
    {
      return new String[] { "Dialog", "DialogInput", "Monospaced", "SansSerif", "Serif" };
    }
  }
}
