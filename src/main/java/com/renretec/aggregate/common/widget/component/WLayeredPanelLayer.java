/*
 * Defines a layer whose depth is the base container index stored under another name.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WLayeredPanelLayerContext;

public class WLayeredPanelLayer extends WDependentContainer
{
	public WLayeredPanelLayer(String name)
	{
		super(name, "layer", WLayeredPanelLayerContext.class, Cres.get().getString("wLayer"), null, "ls_widgets_layered_panel");		
	}

	public int getDepth()
	{
		return super.getIndex();
	}

	/**
	 * setIndex and getIndex forward to setDepth and getDepth, so this method and getDepth must
	 * call the super versions directly; calling the overridden ones would recurse without end. An
	 * event named "depth" fires after the index changes.
	 */
	public void setDepth(int depth)
	{
		int oldDepth = getIndex();
		super.setIndex(depth);
		firePropertyChange("depth", oldDepth, depth);
	}

	@Override
	public void setIndex(int index)
	{
		setDepth(index);
	}

	@Override
	public int getIndex()
	{
		return getDepth();
	}

}
