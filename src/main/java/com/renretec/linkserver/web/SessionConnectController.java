/*
 * Contract through which a web session reaches a server, whether in the same process or remote. It
 * covers the connect and disconnect lifecycle, access to the context manager and caller
 * controller, mask event listener registration, and the host, port and self-registration details.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.event.ContextEventListener;

public interface SessionConnectController
{
    public void setContextManager(ContextManager manager);
    
    public ContextManager getContextManager();
    
    public void setCallerController(CallerController callerController);
    
    public CallerController getCallerController();
    
    /**
     * Returns whether the session is ready; the remote implementation wraps any connection or
     * login failure in ContextException.
     */
    public boolean connectServer() throws ContextException;
    
    public boolean isConnected();
    
    public void disconnectServer();
    
    public void destroy();
    
    public void addMaskEventListener(String context, String name, ContextEventListener cel, boolean weak);
    
    public void removeMaskListener(String context, String name, ContextEventListener cel);
    
    public String getServerHostName();
    
    public int getServerPort();
    
    public boolean isUserSelfRegistration();
}
