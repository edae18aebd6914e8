/*
 * Renders the event-name column with the icon of the event's definition, which is found by the
 * event's context and name through the log's context manager.
 */
package com.renretec.aggregate.component.eventlog;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.event.EventInfo;
import com.renretec.aggregate.common.resource.ResourceManager;

import javax.swing.Icon;

public class EventRenderer extends TextAndIconRenderer
{
    private final EventLogSection section;
    
    public EventRenderer(EventLogSection section)
    {
        this.section = section;
    }
    
    @Override
    public Icon getIcon(EventInfo ei)
    {
        Context con = section.getLog().getContextManager().get(ei.getEvent().getContext());
        EventDefinition ed = (con != null ? con.getEventDefinition(ei.getEvent().getName()) : null);
        // An unknown context, a missing definition or a definition without an icon id each fall
        // back to the "empty_16x16" image.
        return ResourceManager.getImageIcon(ed == null || ed.getIconId() == null ? "empty_16x16" : ed.getIconId());
    }
}
