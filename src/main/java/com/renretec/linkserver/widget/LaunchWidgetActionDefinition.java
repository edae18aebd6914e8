/*
 * An action definition that ties LaunchWidgetAction to one widget context. LaunchWidgetAction
 * casts its definition to this type to reach the widget it launches.
 */
package com.renretec.linkserver.widget;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;

class LaunchWidgetActionDefinition extends ServerActionDefinition
{
	private final WidgetContext widgetContext;
	
	public LaunchWidgetActionDefinition(String name, String description, WidgetContext widgetContext)
	{
		super(name, description, LaunchWidgetAction.class);
		
		this.widgetContext = widgetContext;
		
		// The "location" command carries a default WindowLocation table, which LaunchWidgetAction
		// reads as its "location" parameter.
		registerCommand(new GenericActionCommand("location", Lsres.get().getString("acWindowLocation"), new WindowLocation().toDataTable()));
	}
	
	public WidgetContext getWidgetContext() {
		return widgetContext;
	}
	
}
