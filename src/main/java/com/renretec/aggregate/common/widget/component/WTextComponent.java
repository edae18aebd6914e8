/*
 * Provides the base for text widget components: a nullable text and an editable flag that starts
 * true. Both setters fire property changes named by the V_ constants.
 */
package com.renretec.aggregate.common.widget.component;

/**
 * A component showing a text, which may be editable by the user.
 */
public abstract class WTextComponent extends WAbstractComponent
{
  public static final String V_TEXT = "text";
  public static final String V_EDITABLE = "editable";
  
  /**
   * Starts null, unlike WLedDisplay, whose text starts empty.
   */
  private String text;
  private boolean editable = true;
  
  public WTextComponent(String name, String key, Class contextType, String description, String iconId, String helpId)
  {
    super(name, key, contextType, description, iconId, helpId);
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
  
  public boolean isEditable()
  {
    return editable;
  }
  
  public void setEditable(boolean editable)
  {
    boolean old = this.editable;
    this.editable = editable;
    firePropertyChange(V_EDITABLE, old, editable);
  }
  
  @Override
  public WTextComponent clone()
  {
    return (WTextComponent) super.clone();
  }
}
