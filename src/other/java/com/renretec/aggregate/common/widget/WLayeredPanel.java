/*
 * Container widget whose dependent containers are layers: getDependentContainersKey returns
 * "layer", the same key WLayeredPanelLayer passes to its constructor. clone only narrows the type
 * of super.clone.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WLayeredPanelContext;

public class WLayeredPanel extends WDependentContainersHolder
{
  public WLayeredPanel(String name)
  {
    super(name, "layeredPanel", WLayeredPanelContext.class, Cres.get().getString("wLayeredPanel"),
        "gb_component_layeredpane", "ls_widgets_layered_panel");
  }

  public String getDependentContainersKey()
  {
    return "layer";
  }

  @Override
  public WLayeredPanel clone()
  {
    return (WLayeredPanel) super.clone();
  }

}
