/*
 * Stub service builder for tests that never finds anything: the list and both lookups, by asset
 * definition or by name, return null.
 */
package com.renretec.linkserver.plugin.device.soap.testDoubles;

import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.linkserver.plugin.device.soap.SoapService;
import com.renretec.linkserver.plugin.device.soap.SoapServiceBuilder;

import java.util.List;

public class FakeSoapServiceBuilder implements SoapServiceBuilder {

    @Override
    public List<SoapService> getServices() {
        return null;
    }

    @Override
    public SoapService getService(DeviceAssetDefinition deviceAssetDefinition) {
        return null;
    }

    @Override
    public SoapService getService(String serviceName) {
        return null;
    }
}
