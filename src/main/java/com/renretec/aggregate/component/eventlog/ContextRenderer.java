/*
 * Supplies the icon for an event row: the icon of the event's source context, found through the
 * owning section's log context manager, or the blank 16x16 icon when the context is unknown, has
 * no icon, or is not ready.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.event.EventInfo;
import com.renretec.aggregate.common.protocol.ProxyContext;
import com.renretec.aggregate.common.resource.ResourceManager;

import javax.swing.Icon;

public class ContextRenderer extends TextAndIconRenderer
{
	private final EventLogSection section;
	
	public ContextRenderer(final EventLogSection section)
	{
		this.section = section;
	}
	
	@Override
	public Icon getIcon(final EventInfo ei)
	{
		String iconId = "empty_16x16";
		
		Context con = section.getLog().getContextManager().get(ei.getEvent().getContext());
		
		// A proxy context whose info is not yet initialized counts as not ready; any other context
		// counts as ready.
		boolean contextInitializedInfo = con != null && con instanceof ProxyContext ? ((ProxyContext) con).isInitializedInfo() : true;
		
		if (con != null && con.getIconId() != null && contextInitializedInfo)
		{
			iconId = con.getIconId();
		}
		
		return ResourceManager.getImageIcon(iconId);
	}
}
