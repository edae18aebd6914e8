/*
 * Holds one tab's caption, icon, tooltip, colors and enabled flag in its own fields, overriding
 * the inherited accessors. Each setter keeps the old value and passes old and new to
 * firePropertyChange under the property's name.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.context.WTabbedPanelTabContext;

import java.awt.Color;

public class WTabbedPanelTab extends WDependentContainer
{
  public static final String V_ICON = "icon";
  
  private String title;
  private Data icon;
  private String toolTipText;
  /**
   * The defaults are black text, no background color (null) and enabled.
   */
  private Color foreground = Color.BLACK;
  private Color background; 
  private boolean enabled = true;
  
  public WTabbedPanelTab(String name)
  {
    // The key "tab" matches what WTabbedPanel returns from getDependentContainersKey.
    super(name, "tab", WTabbedPanelTabContext.class, Cres.get().getString("wTab"), null, "ls_widgets_tabbed_panel");
    
    // Starts the title as the tab's name, so a tab has a caption before any setTitle call.
    setTitle(getName());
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

   public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    String oldTitle = this.title;
    this.title = title;
    // Only the icon has a named constant; the other property names are literals here. A listener
    // must use the same spelling, such as "title" or "toolTipText".
    firePropertyChange("title", oldTitle, title);
  }
  
  @Override
  public String getToolTipText()
  {
    return toolTipText;
  }

  @Override
  public void setToolTipText(String toolTipText)
  {
    String oldTT = this.toolTipText;
    this.toolTipText = toolTipText;
    firePropertyChange("toolTipText", oldTT, toolTipText);
  }
  
  @Override
  public Color getForeground()
  {
    return foreground;
  }

  @Override
  public void setForeground(Color foreground)
  {
    Color oldFore = this.foreground;
    this.foreground = foreground;
    firePropertyChange("foreground", oldFore, foreground);
  }

  @Override
  public Color getBackground()
  {
    return background;
  }

  @Override
  public void setBackground(Color background)
  {
    Color oldBack = this.background;
    this.background = background;
    firePropertyChange("background", oldBack, background);
  }

  @Override
  public boolean isEnabled()
  {
    return enabled;
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    boolean oldEbld = this.enabled;
    this.enabled = enabled;
    firePropertyChange("enabled", oldEbld, enabled);
  }
  
 }
