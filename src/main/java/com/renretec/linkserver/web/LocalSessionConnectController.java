/*
 * Adapts the in-process server to the session connection contract by reading the context manager,
 * host, port and self-registration flag from the static Server, so no network link is ever opened.
 * A caller controller starts as an unchecked one and can be swapped through the setter.
 * Disconnecting goes through destroy to the base class shutdown.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.UncheckedCallerController;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.protocol.AbstractClientController;
import com.renretec.linkserver.Server;

public class LocalSessionConnectController extends AbstractClientController implements SessionConnectController
{
    /**
     * Default caller controller until setCallerController replaces it; the getter returns whatever
     * was last set.
     */
    private CallerController callerController = (CallerController) new UncheckedCallerController();
    
    public LocalSessionConnectController()
    {
        super((ContextManager) Server.getContextManager());
    }
    
    @Override
    public void setContextManager(ContextManager manager)
    {
    }
    
    @Override
    public ContextManager getContextManager()
    {
        return (ContextManager) Server.getContextManager();
    }
    
    @Override
    public void setCallerController(CallerController callerController)
    {
        this.callerController = callerController;
    }
    
    @Override
    public CallerController getCallerController()
    {
        return callerController;
    }
    
    @Override
    public boolean connectServer()
    {
        return false;
    }
    
    @Override
    public boolean isConnected()
    {
        return true;
    }
    
    @Override
    public void disconnectServer()
    {
        this.destroy();
    }
    
    @Override
    public void destroy()
    {
        super.shutdown();
    }
    
    @Override
    public void addMaskEventListener(String context, String name, ContextEventListener cel, boolean weak)
    {
        // The weak flag is passed to the context manager here, while removal goes through the base
        // class instead.
        getContextManager().addMaskEventListener(context, name, cel, weak);
    }
    
    @Override
    public void removeMaskListener(String context, String name, ContextEventListener cel)
    {
        super.removeMaskListener(context, name, cel);
    }
    
    @Override
    public String getServerHostName()
    {
        String serverIp = Server.getConfig().getServerIp();
        String serverHostName = Server.getConfig().getServerHostName();
        // A configured IP wins; an IP that is null or empty falls back to the configured host
        // name.
        return serverIp != null && !serverIp.isEmpty() ? serverIp : serverHostName;
    }
    
    @Override
    public int getServerPort()
    {
        return Server.getConfig().getClientPort();
    }
    
    @Override
    public boolean isUserSelfRegistration()
    {
        return Server.getConfig().isUsersSelfRegistration();
    }
}
