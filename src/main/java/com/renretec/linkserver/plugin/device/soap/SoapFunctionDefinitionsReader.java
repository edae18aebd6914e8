/*
 * Reads the function definitions of the SOAP service matching a device asset definition: the
 * service builder looks the service up, each of its operations is turned into a
 * FunctionDefinition, and the list is sorted by name. Both collaborators are set through the
 * constructor or setters and read on each call, so changing them affects later reads.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;

public class SoapFunctionDefinitionsReader implements FunctionDefinitionsReader {
  private DeviceAssetDefinition assetDefinition;
  private SoapServiceBuilder serviceBuilder;

  public SoapFunctionDefinitionsReader(DeviceAssetDefinition aDeviceAssetDefinition, SoapServiceBuilder aSoapServiceBuilder) {
    setAssetDefinition(aDeviceAssetDefinition);
    setServiceBuilder(aSoapServiceBuilder);
  }

  @Override
  public List<FunctionDefinition> readFunctionDefinitions() {
    SoapServiceBuilder builder = getServiceBuilder();
    SoapService service = builder.getService(assetDefinition);
    // A missing service is logged at debug level and yields an empty, modifiable list rather than
    // null, so callers can iterate without a check.
    if (service == null) {
      SoapLog.CURRENT.debug("Unable to find service " + assetDefinition);
      return new ArrayList<FunctionDefinition>();
    }
    Collection<? extends SoapOperation> operations = service.getOperations();
    // Commons Collections collect returns a new ArrayList, so the unchecked cast to List holds and
    // the list can be sorted in place.
    List<FunctionDefinition> result = (List<FunctionDefinition>) CollectionUtils.collect(operations, new Transformer() {
      public Object transform(Object input) {
        SoapOperation soapOperation = (SoapOperation)input;
        return soapOperation.asFunctionDefinition();
      }
    });

    // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones: Logout
    // would come before isAlive.
    Collections.sort(result, new Comparator<FunctionDefinition>() {
      @Override
      public int compare(FunctionDefinition fd1, FunctionDefinition fd2) {
        return fd1.getName().compareTo(fd2.getName());
      }
    });
    return result;
  }

  public void setAssetDefinition(DeviceAssetDefinition aDeviceAssetDefinition) {
    assetDefinition = aDeviceAssetDefinition;
  }

  public void setServiceBuilder(SoapServiceBuilder aSoapServiceBuilder) {
    serviceBuilder = aSoapServiceBuilder;
  }

  public SoapServiceBuilder getServiceBuilder() {
    return serviceBuilder;
  }

}
