/*
 * Runs the inherited asset-reading test against the FntUserApi descriptor under the plain JUnit 4
 * runner, expecting exactly one asset.
 */
package com.renretec.linkserver.plugin.device.soap.driver;

import com.renretec.linkserver.plugin.device.soap.SoapWebserviceDescriptor;
import com.renretec.linkserver.plugin.device.soap.services.FntUserApi;

import java.util.LinkedList;
import java.util.List;

import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class SoapDeviceDriverAcceptanceAxisFntUserApiAssetReadingTests
        extends SoapDeviceDriverAcceptanceAssetReadingTestCase
{

    @Override
    protected List<String> expectedAssetNames()
    {
        return new LinkedList<String>()
        {{
            // The expected id is the descriptor's service name with "ImplService" appended, so a
            // service name "X" expects "XImplService".
            add(getServiceName() + "ImplService");
        }};
    }

    @Override
    protected SoapWebserviceDescriptor getSoapDescriptor()
    {
        return new FntUserApi();
    }
}
