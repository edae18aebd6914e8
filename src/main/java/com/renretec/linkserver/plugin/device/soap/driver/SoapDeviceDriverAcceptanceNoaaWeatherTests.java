/*
 * Runs the basic function-definition check against the WeatherNdfdXml descriptor with the default
 * connection settings: wsdlUrl from the descriptor and CXF off.
 */
package com.renretec.linkserver.plugin.device.soap.driver;

import com.renretec.linkserver.plugin.device.soap.SoapWebserviceDescriptor;
import com.renretec.linkserver.plugin.device.soap.services.WeatherNdfdXml;

import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(value = BlockJUnit4ClassRunner.class)
public class SoapDeviceDriverAcceptanceNoaaWeatherTests extends SoapDeviceDriverAcceptanceBasicTestCase
{
    @Override
    protected SoapWebserviceDescriptor getSoapDescriptor()
    {
        return new WeatherNdfdXml();
    }
}
