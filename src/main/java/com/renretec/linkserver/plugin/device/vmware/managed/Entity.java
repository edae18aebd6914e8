/*
 * Base for the managed-object wrappers, holding an id, a display name and the server reference.
 * All three are set once in the constructor and exposed only through getters.
 */
package com.renretec.linkserver.plugin.device.vmware.managed;

import com.vmware.vim25.ManagedObjectReference;

public class Entity {

    private String id;
    private String name;
    private ManagedObjectReference mor;

    public Entity(String id, String name, ManagedObjectReference mor) {
        this.id = id;
        this.name = name;
        this.mor = mor;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ManagedObjectReference getMORef() {
        return mor;
    }
}
