/*
 * Runs the inherited asset-reading test against the FntCableConnection descriptor with the default
 * connection settings, expecting exactly one asset.
 */
package com.renretec.linkserver.plugin.device.soap.driver;

import com.renretec.linkserver.plugin.device.soap.SoapWebserviceDescriptor;
import com.renretec.linkserver.plugin.device.soap.services.FntCableConnection;

import java.util.LinkedList;
import java.util.List;

public class SoapDeviceDriverAcceptanceAxisFntCableConnectionAssetReadingTests
        extends SoapDeviceDriverAcceptanceAssetReadingTestCase
{

    @Override
    protected List<String> expectedAssetNames()
    {
        return new LinkedList<String>()
        {{
            // The anonymous list's instance initializer calls the outer test's getServiceName and
            // appends "ImplService".
            add(getServiceName() + "ImplService");
        }};
    }

    @Override
    protected SoapWebserviceDescriptor getSoapDescriptor()
    {
        return new FntCableConnection();
    }
}
