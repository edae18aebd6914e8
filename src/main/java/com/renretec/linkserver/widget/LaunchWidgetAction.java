/*
 * Opens a widget's prepared template in a client window against a target context. The widget comes
 * from the LaunchWidgetActionDefinition that defines this action. The target is the context the
 * action is defined on. If that is the widget context itself, the target becomes the widget's
 * default context, or the root when the widget has none.
 */
package com.renretec.linkserver.widget;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerAction;

public class LaunchWidgetAction extends ServerAction
{
	@Override
	public ActionResult execute(ServerActionInput parameters) throws ContextException
	{
		LaunchWidgetActionDefinition def = (LaunchWidgetActionDefinition) getActionDefinition();
		WidgetContext widgetContext = def.getWidgetContext();
		Widget widget = widgetContext.getWidget();
		
		ServerContext target = getDefiningContext();
		
		// Launching from the widget's own context has no real data source, so another target is
		// chosen.
		if (target.getPath().equals(widgetContext.getPath()))
		{
			if (widget.getDefaultContext() != null)
			{
				target = Server.getContextManager().get(widget.getDefaultContext(), getCallerController());
				
				// If the default context path cannot be resolved for the caller, an error message
				// is shown and nothing is launched.
				if (target == null)
				{
					getProcessor().showMessage(Cres.get().getString("error"), Cres.get().getString("conNotAvail") + ": " + widget.getDefaultContext(),
							4);
					
					return null;
				}
			}
			else
			{
				target = Server.getContextManager().getRoot();
			}
		}
		
		DataTable locationData = getParameter(parameters, "location");
		
		// A supplied "location" parameter overrides the widget's stored default window location.
		WindowLocation location = locationData != null ? new WindowLocation(locationData.rec()) : widget.getDefaultLocation();
		
		// The title joins the widget description and the target description, for example "Chart -
		// Device 1".
		String title = widgetContext.getDescription()
											+
											(target != null ? (" - " + target.getDescription()) : "");
		
		String template = widget.prepareTemplate();
		
		getProcessor().launchWidget(title, widgetContext.getPath(), target.getPath(), template, location);
		
		return null;
	}
}
