/*
 * Shared base for descriptors of services on one host, where subclasses supply only
 * getServiceName. getNamespace and getUrl are built from that name.
 */
package com.renretec.linkserver.plugin.device.soap.services;

import com.renretec.linkserver.plugin.device.soap.SoapWebserviceDescriptor;

public abstract class FntDescriptor implements SoapWebserviceDescriptor {

    private static final String BASE_URL = "http://192.168.50.50/axis/services/";

    @Override
    public String getBaseUrl() {
        return BASE_URL;
    }

    @Override
    public String getUrl() {
        // Asks for the WSDL with the "?wsdl" query form, unlike the ".wsdl" file suffix the other
        // descriptors append.
        return getNamespace() + "?wsdl";
    }

    @Override
    public String getNamespace() {
        return getBaseUrl() + getServiceName();
    }

}
