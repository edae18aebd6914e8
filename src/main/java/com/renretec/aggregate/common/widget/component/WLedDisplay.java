/*
 * Holds the settings of a dot-matrix text display widget component: the text, dot size, gaps,
 * padding, the colour of unlit dots and alignment. The constructor sets an opaque black background
 * and a green foreground. Each setter fires a property change with the old and new values.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WLedDisplayContext;
import java.awt.Color;
import java.awt.Insets;
import javax.swing.SwingConstants;

/**
 * A dot-matrix display showing a text with lit dots.
 */
public class WLedDisplay extends WAbstractComponent
{
  public static final String V_TEXT = "text";
  
  /**
   * Starts as an empty string, not null; setText stores null as given.
   */
  private String text = "";
  /**
   * Dot width and height start at 3 each, and the gaps between dots at 1.
   */
  private int dotWidth = 3;
  private int dotHeight = 3;
  private int horizontalGap = 1;
  private int verticalGap = 1;
  /**
   * Starts at 2 on every side. setPadding and getPadding pass the mutable Insets object by
   * reference.
   */
  private Insets padding = new Insets(2, 2, 2, 2);
  /**
   * Dark grey colour stored for unlit dots.
   */
  private Color dotOffColor = new Color(40, 40, 40);
  /**
   * Both alignments hold SwingConstants values and start at CENTER; the setters accept any int.
   */
  private int horizontalAlignment = SwingConstants.CENTER;
  private int verticalAlignment = SwingConstants.CENTER;
  
  public WLedDisplay(String name)
  {
    super(name, "ledDisplay", WLedDisplayContext.class, Cres.get().getString("wLedDisplay"), "gb_component_leddisplay", "ls_widgets_led_display");
    // Opaque, so the black background set next fills the component's area.
    setOpaque(true);
    setBackground(Color.BLACK);
    setForeground(Color.GREEN);
  }
  
  public String getText()
  {
    return text;
  }
  
  public void setText(String text)
  {
    String old = this.text;
    this.text = text;
    firePropertyChange(V_TEXT, old, text);
  }
  
  public int getDotWidth()
  {
    return dotWidth;
  }
  
  public void setDotWidth(int dotWidth)
  {
    int old = this.dotWidth;
    this.dotWidth = dotWidth;
    firePropertyChange("dotWidth", old, dotWidth);
  }
  
  public int getDotHeight()
  {
    return dotHeight;
  }
  
  public void setDotHeight(int dotHeight)
  {
    int old = this.dotHeight;
    this.dotHeight = dotHeight;
    firePropertyChange("dotHeight", old, dotHeight);
  }
  
  public int getHorizontalGap()
  {
    return horizontalGap;
  }
  
  public void setHorizontalGap(int horizontalGap)
  {
    int old = this.horizontalGap;
    this.horizontalGap = horizontalGap;
    firePropertyChange("horizontalGap", old, horizontalGap);
  }
  
  public int getVerticalGap()
  {
    return verticalGap;
  }
  
  public void setVerticalGap(int verticalGap)
  {
    int old = this.verticalGap;
    this.verticalGap = verticalGap;
    firePropertyChange("verticalGap", old, verticalGap);
  }
  
  public Insets getPadding()
  {
    return padding;
  }
  
  public void setPadding(Insets padding)
  {
    Insets old = this.padding;
    this.padding = padding;
    firePropertyChange("padding", old, padding);
  }
  
  public Color getDotOffColor()
  {
    return dotOffColor;
  }
  
  public void setDotOffColor(Color dotOffColor)
  {
    Color old = this.dotOffColor;
    this.dotOffColor = dotOffColor;
    firePropertyChange("dotOffColor", old, dotOffColor);
  }
  
  public int getHorizontalAlignment()
  {
    return horizontalAlignment;
  }
  
  public void setHorizontalAlignment(int horizontalAlignment)
  {
    int old = this.horizontalAlignment;
    this.horizontalAlignment = horizontalAlignment;
    firePropertyChange("horizontalAlignment", old, horizontalAlignment);
  }
  
  public int getVerticalAlignment()
  {
    return verticalAlignment;
  }
  
  public void setVerticalAlignment(int verticalAlignment)
  {
    int old = this.verticalAlignment;
    this.verticalAlignment = verticalAlignment;
    firePropertyChange("verticalAlignment", old, verticalAlignment);
  }
  
  @Override
  public WLedDisplay clone()
  {
    return (WLedDisplay) super.clone();
  }
}
