/*
 * Label widget that adds horizontal and vertical alignment, an icon and a disabled icon held as
 * Data, and an icon-to-text gap to the text properties it inherits. Icon, disabled-icon and gap
 * changes are fired under the public V_ constants, so listeners can match on those names. The
 * alignment changes use literal names. clone adds nothing beyond the cast of super.clone.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.context.WLabelContext;

public class WLabel extends WTextComponent
{
  public static final String V_ICON = "icon";
  public static final String V_DISABLED_ICON = "disabledIcon";
  public static final String V_ICON_TEXT_GAP = "iconTextGap";
  
  private int horizontalAlignment;
  private int verticalAlignment;
  private Data icon;
  /**
   * The gap defaults to 4, and both icons start as null until set.
   */
  private int iconTextGap = 4;
  private Data disabledIcon;
  
  public WLabel(String name)
  {
    super(name, "label", WLabelContext.class, Cres.get().getString("wLabel"), "gb_component_label", "ls_widgets_label");
  }
  
  public int getVerticalAlignment()
  {
    return verticalAlignment;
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
  
  public void setVerticalAlignment(int verticalAlignment)
  {
    int oldVA = this.verticalAlignment;
    this.verticalAlignment = verticalAlignment;
    firePropertyChange("verticalAlignment", oldVA, verticalAlignment);
  }
  
  public void setIcon(Data icon)
  {
    Data oldIcon = this.icon;
    this.icon = icon;
    firePropertyChange(V_ICON, oldIcon, icon);
  }
  
  public Data getIcon()
  {
    return icon;
  }
  
  public int getIconTextGap()
  {
    return iconTextGap;
  }
  
  public void setIconTextGap(int iconTextGap)
  {
    // The old gap is captured as a boxed Object before the field is overwritten.
    Object oldIconTextGap = this.iconTextGap;
    this.iconTextGap = iconTextGap;
    firePropertyChange(V_ICON_TEXT_GAP, oldIconTextGap, this.iconTextGap);
  }
  
  public void setDisabledIcon(Data disabledIcon)
  {
    Data olddisabledIcon = this.disabledIcon;
    this.disabledIcon = disabledIcon;
    firePropertyChange(V_DISABLED_ICON, olddisabledIcon, disabledIcon);
  }
  
  public Data getDisabledIcon()
  {
    return disabledIcon;
  }
  
  @Override
  public WLabel clone()
  {
    return (WLabel)super.clone();
  }
}
