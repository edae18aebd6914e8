/*
 * Models a single-line text field with a horizontal alignment and an on-screen keyboard mode, and
 * reports changes to both through firePropertyChange. A new field starts opaque, with empty text
 * and a width of 100.
 */
package com.renretec.aggregate.common.widget.component;

import javax.swing.SwingConstants;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WTextFieldContext;

public class WTextField extends WTextComponent
{
  public static final int DEFAULT_WIDTH = 100;
  
  /**
   * Uses Swing's alignment constants and starts at LEFT; the setter accepts any int.
   */
  private int horizontalAlignment = SwingConstants.LEFT;
  private int onscreenKeyboard;
  
  public WTextField(String name)
  {
    this(name, "textField", WTextFieldContext.class, Cres.get().getString("wTextField"), "gb_component_textfield", "ls_widgets_text_field");
  }
  
  /**
   * Lets subclasses reuse these defaults under their own key, context class, description, icon id
   * and help id.
   */
  public WTextField(String name, String key, Class contextType, String description, String iconId, String helpId)
  {
    super(name, key, contextType, description, iconId, helpId);
    
    setOpaque(true);
    // Starts the text as an empty string rather than leaving it unset.
    setText("");
    
    setWidth(DEFAULT_WIDTH);
  }
  
  public int getHorizontalAlignment()
  {
    return horizontalAlignment;
  }

  public void setHorizontalAlignment(int horizontalAlignment)
  {
    int oldHA = this.horizontalAlignment;
    this.horizontalAlignment = horizontalAlignment;
    firePropertyChange("horizontalAlignment", oldHA, horizontalAlignment);
  }
  
  /**
   * The on-screen keyboard shown for the field: 0 none, 1 on a single click, 2 on a double click.
   */
  public int getOnscreenKeyboard()
  {
    return onscreenKeyboard;
  }
  
  public void setOnscreenKeyboard(int onscreenKeyboard)
  {
    int old = this.onscreenKeyboard;
    this.onscreenKeyboard = onscreenKeyboard;
    firePropertyChange("onscreenKeyboard", old, onscreenKeyboard);
  }
  
  @Override
  public WTextField clone()
  {
    return (WTextField) super.clone();
  }
}
