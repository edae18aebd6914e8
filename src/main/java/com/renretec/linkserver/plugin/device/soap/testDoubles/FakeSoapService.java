/*
 * Stub SOAP service for tests: only getName carries data, built from the constructor argument, and
 * all other lookups return null.
 */
package com.renretec.linkserver.plugin.device.soap.testDoubles;

import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.linkserver.plugin.device.soap.SoapOperation;
import com.renretec.linkserver.plugin.device.soap.SoapService;

import java.util.List;

import javax.xml.namespace.QName;

public class FakeSoapService implements SoapService {

    private final String id;

    public FakeSoapService(String name) {
        this.id = name;
    }

    @Override
    public QName getName() {
        return new QName(id);
    }

    @Override
    public String getDocumentation() {
        return null;
    }

    @Override
    public List<SoapOperation> getOperations() {
        return null;
    }

    @Override
    public DeviceAssetDefinition asAssetDefinition() {
        return null;
    }

    @Override
    public SoapOperation getOperation(String operationName) {
        return null;
    }
}
