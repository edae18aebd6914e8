/*
 * Wraps a COM server instance as a WmiIDispatch, so callers can invoke ConnectServer on it and
 * reach its raw IJIDispatch. Both constructors end with createInstance on a JIComServer. Any
 * failure is rethrown as WmiException, with the server, address or session details in the message.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIClsid;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.impls.automation.IJIDispatch;

/** JICOMServer imitator */
public class WmiComServer {
    
    /**
     * Set once by a constructor. WmiIDispatch rejects any non-dispatch object, so every
     * constructed instance holds a checked IDispatch.
     */
    WmiIDispatch server;
    
    public WmiComServer(JIComServer source) throws WmiException {
        try {
            // TODO: check what happens if specified server can't be found
            server = new WmiIDispatch(source.createInstance());
        } catch (JIException ex) {
            throw new WmiException("Unable to instantiate a JIComServer " + source + ": " + ex.getMessage(), ex);
        }
    }
    
    public WmiComServer(JIClsid clsId, String address, JISession session) throws WmiException {
        try {
            JIComServer srv = new JIComServer(clsId, address, session);
            server = new WmiIDispatch(srv.createInstance());
        } catch (Exception ex) {
            throw new WmiException("Unable to create a COM server for " + clsId + " at " + address + " within session " + session + ": " + ex.getMessage(), ex);
        }
    }
    
    public WmiVariant[] connectServer(Object[] params) throws WmiException {
        // Passes params unchanged and returns whatever variants the remote ConnectServer call
        // yields.
        return server.callMethodA("ConnectServer", params);
    }
    
    public IJIDispatch getJIDispatch() {
        return server.getJIDispatch();
    }
}
