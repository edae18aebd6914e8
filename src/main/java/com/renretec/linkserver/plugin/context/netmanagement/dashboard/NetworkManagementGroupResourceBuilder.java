/*
 * Abstract base for grouped resource builders that fixes the group to the network management
 * plugin's group constant and the leading superclass argument to 1, so subclasses supply only the
 * descriptive fields.
 */
package com.renretec.linkserver.plugin.context.netmanagement.dashboard;

import com.renretec.linkserver.context.GroupedResourceBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.NetworkManagementContextPlugin;

public abstract class NetworkManagementGroupResourceBuilder extends GroupedResourceBuilder {

    /**
     * Forwards every argument unchanged, adding 1 first and the network management group constant
     * just before autoCreate.
     */
    public NetworkManagementGroupResourceBuilder(String contextPattern, String name, String typeDescription, String category, String subcategory, String description, boolean autoCreate) {
        super(1, contextPattern, name, typeDescription, category, subcategory, description, NetworkManagementContextPlugin.NETWORK_MANAGEMENT_GROUP, autoCreate);
    }

    /**
     * Variant without a subcategory that calls the shorter superclass constructor with the same
     * fixed 1 and group constant.
     */
    public NetworkManagementGroupResourceBuilder(String dashboardsContextPath, String dashboardNetworkDevice, String typeDescription, String category, String description, boolean autoCreate) {
        super(1, dashboardsContextPath, dashboardNetworkDevice, typeDescription, category, description, NetworkManagementContextPlugin.NETWORK_MANAGEMENT_GROUP, autoCreate);
    }
}
