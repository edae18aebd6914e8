package com.renretec.linkserver.plugin.device.ip;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.action.ServerAction;

import java.net.URI;

/**
 * Opens the device's address as an HTTP URI in the client's browser.
 */
public class BrowseHostAction extends ServerAction {
    
    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException {
        try {
            DeviceContext deviceContext = (DeviceContext) getDefiningContext();
            // The trimmed address becomes the authority part of the URI, so a stray space cannot
            // end up inside it; any host:port text is kept as given, a bare IPv6 address is taken as host.
            String address = deviceContext.getAddress().trim();
            URI uri = address.indexOf(':') != address.lastIndexOf(':') ? new URI("http", address, null, null) : new URI("http", address, null, null, null);
            getProcessor().browse(uri);
        } catch (Exception ex) {
            // Any failure, including a malformed address, is rethrown as a ContextException
            // carrying the original message.
            throw new ContextException(ex.getMessage(), ex);
        }
        return null;
    }
}
