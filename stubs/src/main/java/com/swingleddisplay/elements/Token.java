// Stand-in for a Swing LED display component: a piece of text shown on the display, with its colours.
package com.swingleddisplay.elements;

public abstract class Token
{
  private ColorModel colorModel = new DefaultColorModel(null);

  public abstract String getDisplayValue();

  public abstract void setValue(Object value);

  public ColorModel getColorModel()
  {
    return colorModel;
  }

  public void setColorModel(ColorModel colorModel)
  {
    this.colorModel = colorModel;
  }
}
