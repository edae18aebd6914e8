// Stand-in for a commercial grid component suite: renders a colour cell as a swatch, with its value
// as text when wanted.
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverterManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ColorCellRenderer extends DefaultTableCellRenderer
{
  private ConverterContext converterContext;
  private boolean colorValueVisible = true;

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
    final Color color = value instanceof Color ? (Color) value : null;
    setIcon(color == null ? null : new Icon()
    {
      public void paintIcon(Component c, Graphics g, int x, int y)
      {
        g.setColor(color);
        g.fillRect(x, y, 12, 12);
        g.setColor(Color.GRAY);
        g.drawRect(x, y, 12, 12);
      }

      public int getIconWidth()
      {
        return 13;
      }

      public int getIconHeight()
      {
        return 13;
      }
    });
    setText(color != null && colorValueVisible ? ObjectConverterManager.toString(color, Color.class, converterContext) : "");
    return this;
  }

  public ConverterContext getConverterContext()
  {
    return converterContext;
  }

  public void setConverterContext(ConverterContext converterContext)
  {
    this.converterContext = converterContext;
  }

  public boolean isColorValueVisible()
  {
    return colorValueVisible;
  }

  public void setColorValueVisible(boolean colorValueVisible)
  {
    this.colorValueVisible = colorValueVisible;
  }
}
