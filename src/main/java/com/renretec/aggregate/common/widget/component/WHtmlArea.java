/*
 * Defines an HTML-area text widget that is read-only from construction.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.context.WHtmlAreaContext;

public class WHtmlArea extends WTextComponent
{
	public WHtmlArea(String name)
	{
		super(name, "htmlArea", WHtmlAreaContext.class, Cres.get().getString("wHtmlArea"), "gb_component_htmlarea", "ls_widgets_html_area");
		// Runs after the super constructor, so it overrides whatever editable default the base
		// class sets.
		setEditable(false);
	}

	@Override
	public WHtmlArea clone()
	{
		return (WHtmlArea) super.clone();
	}	
}
