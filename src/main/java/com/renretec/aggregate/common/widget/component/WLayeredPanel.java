/*
 * Defines a panel that holds dependent containers. Its key "layer" matches the type string that
 * WLayeredPanelLayer passes to its own super constructor.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WLayeredPanelContext;

public class WLayeredPanel extends WDependentContainersHolder
{
	public WLayeredPanel(String name)
	{
		super(name, "layeredPanel", WLayeredPanelContext.class, Cres.get().getString("wLayeredPanel"), "gb_component_layeredpane", "ls_widgets_layered_panel");
	}

	@Override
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
