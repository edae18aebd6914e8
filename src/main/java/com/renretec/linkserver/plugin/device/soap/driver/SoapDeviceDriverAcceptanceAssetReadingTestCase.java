/*
 * Shared acceptance test that reads device assets through the SOAP driver and checks them,
 * position by position, against a list each subclass supplies.
 */
package com.renretec.linkserver.plugin.device.soap.driver;

import com.renretec.aggregate.common.device.DeviceAssetDefinition;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public abstract class SoapDeviceDriverAcceptanceAssetReadingTestCase extends SoapDeviceDriverAcceptanceTestCase
{
  @Test
  public void testReadingAssets() throws Exception
  {
    List<DeviceAssetDefinition> actualAssets = getDriver().readAssets();
    Thread.sleep(50); // no need to touch the web service with the messages flood
    Assert.assertNotNull(actualAssets);
    List<String> expectedAssetNames = expectedAssetNames();
    // Sizes are compared first so that the indexed loop below cannot run past the expected list;
    // order matters because each index is matched directly.
    Assert.assertEquals(expectedAssetNames.size(), actualAssets.size());
    for (int i = 0; i < actualAssets.size(); i++)
    {
      DeviceAssetDefinition actualAssetName = actualAssets.get(i);
      // An asset passes only if its id and its description both equal the expected name at the
      // same position.
      Assert.assertEquals(expectedAssetNames.get(i), actualAssetName.getId());
      Assert.assertEquals(expectedAssetNames.get(i), actualAssetName.getDescription());
    }
  }

  /**
   * Expected asset names, in the order readAssets returns them.
   */
  protected abstract List<String> expectedAssetNames();
}
