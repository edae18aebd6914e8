/*
 * Caches device tables so that repeated reads of the same table skip the device. The outer map is
 * keyed by Context.getName() and the inner one by table name. Reads fill the cache lazily, each
 * write drops the whole entry for that device before writing, and reset discards everything.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.Server;

import java.util.HashMap;

public class IpSlaCashingProxy {
    private HashMap<String, HashMap>  mapContext = new HashMap<String, HashMap>();

    /**
     * On the first request for a device, an empty inner map is added and the method calls itself
     * once, which then takes the lookup branch. A missing variable definition is discovered first,
     * which needs deviceContext to be a DeviceContext because of the cast. Read errors are
     * rethrown through IpSlaHelper.makeExtendedContextException and leave nothing cached.
     */
    public DataTable getVariable(Context deviceContext, String name, RequestController request) throws ContextException {
        if (this.mapContext.containsKey(deviceContext.getName())) {
            HashMap<String, DataTable> mapTables = this.mapContext.get(deviceContext.getName());
            if (!mapTables.containsKey(name)) {
                DataTable variable = null;
                try {
                    if (deviceContext.getVariableDefinition(name) == null) {
                        ((DeviceContext)deviceContext).discoverDeviceVariable(name, IpSlaHelper.DISCOVERY_TIMEOUT, null);
                    }
                    variable = deviceContext.getVariable(name, Server.getCallerController(), request);
                } catch (ContextException ex) {
                        throw IpSlaHelper.makeExtendedContextException(ex);
                }
                mapTables.put(name,variable);
            }
            return mapTables.get(name);
        }
        else {
            this.mapContext.put(deviceContext.getName(), new HashMap<String, DataTable>());
            return getVariable(deviceContext, name, request);
        }
    }

    public void setVariable(Context deviceContext, String name, RequestController request, DataTable value) throws ContextException {
        if (this.mapContext.containsKey(deviceContext.getName())) {
            // Every cached table of the device is dropped, not only name, and this happens before
            // the write, so the next getVariable reads from the device even if the write throws.
            this.mapContext.remove(deviceContext.getName());
        }
        deviceContext.setVariable(name, Server.getCallerController(), request, value);
    }

    public void setVariable(Context deviceContext, String name, DataTable value) throws ContextException {
        if (this.mapContext.containsKey(deviceContext.getName())) {
            this.mapContext.remove(deviceContext.getName());
        }
        deviceContext.setVariable(name, Server.getCallerController(), value);
    }

    public void reset() {
        this.mapContext = new HashMap<String, HashMap>();
    }
}
