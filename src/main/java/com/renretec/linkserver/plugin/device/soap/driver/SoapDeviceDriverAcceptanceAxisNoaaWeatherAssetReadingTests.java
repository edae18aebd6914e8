/*
 * Runs the inherited asset-reading test against the WeatherNdfdXml descriptor with default
 * settings, expecting one asset.
 */
package com.renretec.linkserver.plugin.device.soap.driver;

import com.renretec.linkserver.plugin.device.soap.SoapWebserviceDescriptor;
import com.renretec.linkserver.plugin.device.soap.services.WeatherNdfdXml;

import java.util.LinkedList;
import java.util.List;

public class SoapDeviceDriverAcceptanceAxisNoaaWeatherAssetReadingTests
        extends SoapDeviceDriverAcceptanceAssetReadingTestCase
{
    @Override
    protected List<String> expectedAssetNames()
    {
        return new LinkedList<String>()
        {{
            // Unlike the FNT variants, the expected asset is the bare service name with no suffix.
            add(getServiceName());
        }};
    }

    @Override
    protected SoapWebserviceDescriptor getSoapDescriptor()
    {
        return new WeatherNdfdXml();
    }


}
