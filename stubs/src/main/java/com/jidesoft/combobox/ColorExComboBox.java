// Stand-in for a commercial combo box suite: a colour field whose button opens the Swing colour chooser.
package com.jidesoft.combobox;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;
import com.jidesoft.converter.ObjectConverterManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

public class ColorExComboBox extends JPanel
{
  private Color selectedColor;
  private ConverterContext converterContext;
  private ObjectConverter converter;
  private boolean allowDefaultColor = true;
  private boolean allowMoreColors = true;
  private int colorMode;
  private final JLabel label = new JLabel();
  private final JButton button = new JButton("...");
  private final EventListenerList actionListeners = new EventListenerList();

  public ColorExComboBox()
  {
    super(new BorderLayout());
    label.setIcon(new Icon()
    {
      public void paintIcon(Component c, Graphics g, int x, int y)
      {
        g.setColor(selectedColor != null ? selectedColor : c.getBackground());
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
    add(label, BorderLayout.CENTER);
    add(button, BorderLayout.EAST);
    button.setMargin(new java.awt.Insets(0, 2, 0, 2));
    button.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Color c = JColorChooser.showDialog(ColorExComboBox.this, null, selectedColor);
        if (c != null || allowDefaultColor)
        {
          setSelectedColor(c);
        }
      }
    });
  }

  public Color getSelectedColor()
  {
    return selectedColor;
  }

  public void setSelectedColor(Color color)
  {
    boolean changed = color == null ? selectedColor != null : !color.equals(selectedColor);
    this.selectedColor = color;
    label.setText(toText(color));
    repaint();
    if (changed)
    {
      ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "colorChanged");
      for (ActionListener l : actionListeners.getListeners(ActionListener.class))
      {
        l.actionPerformed(e);
      }
    }
  }

  private String toText(Color color)
  {
    if (color == null)
    {
      return "";
    }
    if (converter != null)
    {
      return converter.toString(color, converterContext);
    }
    return ObjectConverterManager.toString(color, Color.class, converterContext);
  }

  public void addActionListener(ActionListener l)
  {
    actionListeners.add(ActionListener.class, l);
  }

  public void removeActionListener(ActionListener l)
  {
    actionListeners.remove(ActionListener.class, l);
  }

  public ConverterContext getConverterContext()
  {
    return converterContext;
  }

  public void setConverterContext(ConverterContext converterContext)
  {
    this.converterContext = converterContext;
  }

  public ObjectConverter getConverter()
  {
    return converter;
  }

  public void setConverter(ObjectConverter converter)
  {
    this.converter = converter;
  }

  public boolean isAllowDefaultColor()
  {
    return allowDefaultColor;
  }

  public void setAllowDefaultColor(boolean allowDefaultColor)
  {
    this.allowDefaultColor = allowDefaultColor;
  }

  public boolean isAllowMoreColors()
  {
    return allowMoreColors;
  }

  public void setAllowMoreColors(boolean allowMoreColors)
  {
    this.allowMoreColors = allowMoreColors;
    button.setEnabled(allowMoreColors);
  }

  public int getColorMode()
  {
    return colorMode;
  }

  public void setColorMode(int colorMode)
  {
    this.colorMode = colorMode;
  }
}
