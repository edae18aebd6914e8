/*
 * Read-only view of a session's context manager and caller controller, plus whether it runs a web
 * widget player.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;

public interface SessionContextManager
{
    public boolean isWebWidgetPlayer();
    
    public CallerController getCallerController();
    
    public ContextManager getContextManager();
}
