/*
 * Connects a web session to a separate server described by a RemoteServer and adds session setup
 * on top of the base remote controller. connectServer opens the link, logs in, logs in the caller
 * controller and then tells the remote root the caller's type through a session function.
 * disconnectServer undoes this in reverse and clears the stored credentials. Listener and address
 * calls go straight to the remote context manager or the device.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.protocol.ProxyContext;
import com.renretec.aggregate.common.protocol.RemoteContextManager;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.context.RootContext;

public class RemoteSessionConnectController extends RemoteServerController implements SessionConnectController
{
    public RemoteSessionConnectController(RemoteServer device, boolean async)
    {
        super(device, async);
    }
    
    @Override
    public void setContextManager(ContextManager manager)
    {
        // The manager must be a RemoteContextManager, or the cast throws ClassCastException.
        super.setContextManager((RemoteContextManager) manager);
    }
    
    @Override
    public void setCallerController(CallerController callerController)
    {
        super.setCallerController(callerController);
    }
    
    @Override
    public boolean connectServer() throws ContextException
    {
        try {
            // Returns early when already connected and logged in, so a repeated call does not
            // reconnect or log in twice.
            if (isConnected() && isLoggedIn()) {
                return true;
            }
            connect();
            super.login();
            // The device username is passed for both of the first two arguments, and the login
            // uses null permissions.
            getCallerController().login(getDevice().getUsername(), getDevice().getUsername(), ServerPermissionChecker.getNullPermissions());
            // Builds a one-row table holding the caller's type and passes it to the remote root's
            // sessionSet function under the key "type".
            DataTable typeTable = new SimpleDataTable(RootContext.VFT_SESSION_DEFAULT_VARIABLES, new Object[] { getCallerController().getType() });
            ((ProxyContext) getContextManager().getRoot()).callFunction("sessionSet", getCallerController(), new Object[] { "type", typeTable });
            return true;
        } catch (Exception e) {
            // Any failure in the steps above, checked or not, is rethrown as a ContextException
            // that keeps the original cause.
            throw new ContextException(e.getMessage(), e);
        }
    }
    
    @Override
    public void disconnectServer()
    {
        // A failed logout only logs a warning. The remaining teardown steps share one try block, so
        // the first of them that fails skips the rest and only logs a warning.
        try {
            getCallerController().logout();
        } catch (Exception e) {
            Log.WEB.warn(e.getMessage(), e);
        }
        try {
            disconnect();
            getContextManager().stop();
            ((ProxyContext) getContextManager().getRoot()).destroy(false);
        } catch (Exception e) {
            Log.WEB.warn(e.getMessage(), e);
        }
        // Credentials are cleared whatever the teardown outcome, so a later connectServer needs
        // them set on the device again.
        getDevice().setUsername(null);
        getDevice().setPassword(null);
    }
    
    @Override
    public void addMaskEventListener(String context, String name, ContextEventListener cel, boolean weak)
    {
        // The weak flag is dropped because the remote manager's call takes no such argument.
        getContextManager().addMaskEventListener(context, name, cel);
    }
    
    @Override
    public void removeMaskListener(String context, String name, ContextEventListener cel)
    {
        getContextManager().removeMaskEventListener(context, name, cel);
    }
    
    @Override
    public String getServerHostName()
    {
        return getDevice().getAddress();
    }
    
    @Override
    public int getServerPort()
    {
        return getDevice().getPort();
    }
    
    @Override
    public boolean isUserSelfRegistration()
    {
        // Self-registration is always reported off for remote servers.
        return false;
    }
}
