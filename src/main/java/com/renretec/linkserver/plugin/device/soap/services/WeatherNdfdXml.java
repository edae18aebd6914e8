/*
 * Describes a SOAP weather service. The base URL plus "ndfdXML" gives the namespace, and the
 * namespace plus ".wsdl" gives the WSDL file location.
 */
package com.renretec.linkserver.plugin.device.soap.services;

import com.renretec.linkserver.plugin.device.soap.SoapWebserviceDescriptor;

public class WeatherNdfdXml implements SoapWebserviceDescriptor {

    private static final String BASE_URL = "http://graphical.weather.gov/xml/DWMLgen/wsdl/";

    @Override
    public String getBaseUrl() {
        return BASE_URL;
    }

    @Override
    public String getNamespace() {
        return getBaseUrl() + getServiceName();
    }

    @Override
    public String getUrl() {
        // Gives base + "ndfdXML.wsdl", a static file path rather than a "?wsdl" query.
        return getNamespace() + ".wsdl";
    }

    @Override
    public String getServiceName() {
        return "ndfdXML";
    }
}
