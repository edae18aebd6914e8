/*
 * Holds the model of a push button: icons for each button state as Data, Swing layout settings and
 * a list of operation names. Every setter reports its change through the firePropertyChange
 * inherited from WComponent, so listeners can follow the model. Listeners tell changes apart by
 * property name: the icon and operation properties use the V_ constants, and the others use string
 * literals equal to the field names. clone narrows the return type and gives the copy its own
 * operations list.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.context.WButtonContext;
import java.awt.Insets;
import java.util.LinkedList;
import java.util.List;
import javax.swing.SwingConstants;

/**
 * A push button: a text with icons for its states, and the operations of the widget it fires when pressed.
 */
public class WButton extends WTextComponent
{
  /**
   * These are the property names passed to firePropertyChange, and a listener that filters on them
   * must use these exact strings.
   */
  public static final String V_ICON = "icon";
  public static final String V_PRESSED_ICON = "pressedIcon";
  public static final String V_DISABLED_ICON = "disabledIcon";
  public static final String V_SELECTED_ICON = "selectedIcon";
  public static final String V_ROLLOVER_ICON = "rolloverIcon";
  public static final String V_OPERATIONS = "operations";
  
  private Data icon;
  private Data pressedIcon;
  private Data disabledIcon;
  private Data selectedIcon;
  private Data rolloverIcon;
  /**
   * Starts at 4, and the alignments start at SwingConstants.CENTER; the setters store any int
   * without checking it against the SwingConstants values.
   */
  private int iconTextGap = 4;
  private int horizontalAlignment = SwingConstants.CENTER;
  private int verticalAlignment = SwingConstants.CENTER;
  /**
   * Null until set, since no default insets are created here.
   */
  private Insets margin;
  private boolean focusPainted = true;
  private boolean contentAreaFilled = true;
  /**
   * Starts as an empty list, but setOperations may later store null.
   */
  private List<String> operations = new LinkedList<String>();
  
  public WButton(String name)
  {
    // Supplies the button's own key, context class, description from Cres, icon ID and help ID;
    // subclasses pass their own through the second constructor.
    this(name, "button", WButtonContext.class, Cres.get().getString("wButton"), "gb_component_button", "ls_widgets_button");
  }
  
  public WButton(String name, String key, Class contextType, String description, String iconId, String helpId)
  {
    super(name, key, contextType, description, iconId, helpId);
    // The button text starts equal to the component name.
    setText(name);
  }
  
  public Data getIcon()
  {
    return icon;
  }
  
  public void setIcon(Data icon)
  {
    Data old = this.icon;
    this.icon = icon;
    // Old and new values are handed on even when the same object is set again; WComponent only
    // drops the event when both are null.
    firePropertyChange(V_ICON, old, icon);
  }
  
  public Data getPressedIcon()
  {
    return pressedIcon;
  }
  
  public void setPressedIcon(Data pressedIcon)
  {
    Data old = this.pressedIcon;
    this.pressedIcon = pressedIcon;
    firePropertyChange(V_PRESSED_ICON, old, pressedIcon);
  }
  
  public Data getDisabledIcon()
  {
    return disabledIcon;
  }
  
  public void setDisabledIcon(Data disabledIcon)
  {
    Data old = this.disabledIcon;
    this.disabledIcon = disabledIcon;
    firePropertyChange(V_DISABLED_ICON, old, disabledIcon);
  }
  
  public Data getSelectedIcon()
  {
    return selectedIcon;
  }
  
  public void setSelectedIcon(Data selectedIcon)
  {
    Data old = this.selectedIcon;
    this.selectedIcon = selectedIcon;
    firePropertyChange(V_SELECTED_ICON, old, selectedIcon);
  }
  
  public Data getRolloverIcon()
  {
    return rolloverIcon;
  }
  
  public void setRolloverIcon(Data rolloverIcon)
  {
    Data old = this.rolloverIcon;
    this.rolloverIcon = rolloverIcon;
    firePropertyChange(V_ROLLOVER_ICON, old, rolloverIcon);
  }
  
  public int getIconTextGap()
  {
    return iconTextGap;
  }
  
  public void setIconTextGap(int iconTextGap)
  {
    int old = this.iconTextGap;
    this.iconTextGap = iconTextGap;
    // The ints are boxed here, so the null guard in WComponent.firePropertyChange never suppresses
    // this event.
    firePropertyChange("iconTextGap", old, iconTextGap);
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
  
  public Insets getMargin()
  {
    return margin;
  }
  
  public void setMargin(Insets margin)
  {
    Insets old = this.margin;
    this.margin = margin;
    firePropertyChange("margin", old, margin);
  }
  
  public boolean isFocusPainted()
  {
    return focusPainted;
  }
  
  public void setFocusPainted(boolean focusPainted)
  {
    boolean old = this.focusPainted;
    this.focusPainted = focusPainted;
    firePropertyChange("focusPainted", old, focusPainted);
  }
  
  public boolean isContentAreaFilled()
  {
    return contentAreaFilled;
  }
  
  public void setContentAreaFilled(boolean contentAreaFilled)
  {
    boolean old = this.contentAreaFilled;
    this.contentAreaFilled = contentAreaFilled;
    firePropertyChange("contentAreaFilled", old, contentAreaFilled);
  }
  
  public List<String> getOperations()
  {
    // Returns the live list, so adding to it changes this button but fires no event; to notify
    // listeners, pass a new list to setOperations.
    return operations;
  }
  
  public void setOperations(List<String> operations)
  {
    List<String> old = this.operations;
    // The caller's list is kept by reference, so the caller's later edits show up here without an
    // event.
    this.operations = operations;
    firePropertyChange(V_OPERATIONS, old, operations);
  }
  
  @Override
  public WButton clone()
  {
    WButton clone = (WButton) super.clone();
    // A new LinkedList lets the copy's operations be edited without touching the original's; a
    // null list stays null.
    clone.operations = operations != null ? new LinkedList<String>(operations) : null;
    return clone;
  }
}
