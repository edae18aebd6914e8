/*
 * Context event listener that filters events before handling them: shouldHandle asks
 * EventHelper.shouldHandleEvent, passing the event, this listener's caller controller and its
 * listener code, while subclasses supply the handling.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.event.EventHelper;

public abstract class FilteringContextEventListener extends DefaultContextEventListener
{
    public FilteringContextEventListener(CallerController<ServerCallerData> callerController, Integer listenerCode)
    {
        super(callerController, listenerCode);
    }
    
    public boolean shouldHandle(Event ev) throws EventHandlingException
    {
        return EventHelper.shouldHandleEvent(ev, getCallerController(), getListenerCode());
    }
}
