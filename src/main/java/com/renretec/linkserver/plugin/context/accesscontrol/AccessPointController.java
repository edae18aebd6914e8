/*
 * Device controller for access points, keyed by the plugin's access-point type. It names the
 * remote variables an access point exposes and gives the cards variable a custom synchronization
 * handler while installed.
 */
package com.renretec.linkserver.plugin.context.accesscontrol;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.device.AbstractServerDeviceController;

public class AccessPointController extends AbstractServerDeviceController {
    /**
     * Remote variable names on the device; only the cards variable gets special handling here.
     */
    public static final String REMOTE_VARIABLE_READERS = "readers";
    public static final String REMOTE_VARIABLE_CARDS = "cards";
    public static final String REMOTE_VARIABLE_TIMEZONES = "tzones";
    public static final String REMOTE_VARIABLE_POLICY = "policy";
    public static final String REMOTE_VARIABLE_ACL = "acl";

    public static final String REMOTE_FIELD_POLICY_TIMEZONE = "timezone";

    public AccessPointController() {
        super(AccessControlContextPlugin.ACCESS_POINT_CONTROLLER_TYPE, Lres.get().getString("accessPoint"));
    }

    @Override
    public void install(DeviceContext deviceContext) throws ContextException {
        super.install(deviceContext);
        // Runs after the base install so that getDeviceContext returns the context being
        // installed.
        getDeviceContext().setCustomSynchronizationHandler(REMOTE_VARIABLE_CARDS, new CardsSynchronizationHandler(), false);
    }

    public void uninstall() throws ContextException {
        // Removes only the cards handler added in install.
        getDeviceContext().removeCustomSynchronizationHandler(REMOTE_VARIABLE_CARDS);
    }
}
