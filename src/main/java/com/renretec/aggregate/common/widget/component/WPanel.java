/*
 * Plain container widget registered under the "panel" key; the second constructor lets a caller
 * choose the key and context class while keeping the panel's resource string and icon names.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WPanelContext;

public class WPanel extends WContainer
{
  public WPanel(String name)
  {
    super(name, "panel", WPanelContext.class, Cres.get().getString("wPanel"), "gb_component_panel", "ls_widgets_panel");
  }
  
  public WPanel(String name, String key, Class contextType)
  {
    super(name, key, contextType, Cres.get().getString("wPanel"), "gb_component_panel", "ls_widgets_panel");
  }
  
  @Override
  public WPanel clone()
  {
    return (WPanel)super.clone();
  }
}
