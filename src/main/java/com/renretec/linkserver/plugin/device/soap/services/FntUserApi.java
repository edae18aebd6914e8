/*
 * Picks the "UserApiWS" service on the shared host and WSDL layout of FntDescriptor.
 */
package com.renretec.linkserver.plugin.device.soap.services;

public class FntUserApi extends FntDescriptor {

    @Override
    public String getServiceName() {
        return "UserApiWS";
    }
}
