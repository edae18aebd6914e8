/*
 * Describes one remote SOAP web service: the base URL plus the fixed service name give the
 * namespace, and the namespace plus ".wsdl" gives the WSDL location.
 */
package com.renretec.linkserver.plugin.device.soap.services;

import com.renretec.linkserver.plugin.device.soap.SoapWebserviceDescriptor;

public class EbayShoppingService implements SoapWebserviceDescriptor {

    @Override
    public String getBaseUrl() {
        return "http://developer.ebay.com/webservices/latest/";
    }

    @Override
    public String getNamespace() {
        // The base URL ends in a slash and is joined to the name with nothing between, so the
        // result reads base + "ShoppingService".
        return getBaseUrl() + getServiceName();
    }

    @Override
    public String getUrl() {
        return getNamespace() + ".wsdl";
    }

    @Override
    public String getServiceName() {
        return "ShoppingService";
    }
}
