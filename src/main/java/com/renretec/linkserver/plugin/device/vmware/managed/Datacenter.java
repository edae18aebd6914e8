/*
 * Datacenter entity that adds only the type name used when listing datacenters through
 * VSphereClient.
 */
package com.renretec.linkserver.plugin.device.vmware.managed;

import com.vmware.vim25.ManagedObjectReference;

public class Datacenter extends Entity {

    public static final String MOR_TYPE = "Datacenter";

    public Datacenter(String id, String name, ManagedObjectReference mor) {
        super(id, name, mor);
    }
}
