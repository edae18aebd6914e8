/*
 * Cluster entity that adds a list of host references to the shared id, name and reference,
 * together with the type name used when listing clusters.
 */
package com.renretec.linkserver.plugin.device.vmware.managed;

import com.vmware.vim25.ManagedObjectReference;

import java.util.List;

public class ClusterComputeResource extends Entity {

    public static final String MOR_TYPE = "ClusterComputeResource";

    /**
     * Stored as given without copying, so getHosts returns the same list.
     */
    private final List<ManagedObjectReference> hosts;

    public ClusterComputeResource(String id, String name, List<ManagedObjectReference> hosts, ManagedObjectReference mor) {
        super(id, name, mor);
        this.hosts = hosts;
    }

    public List<ManagedObjectReference> getHosts() {
        return hosts;
    }
}
