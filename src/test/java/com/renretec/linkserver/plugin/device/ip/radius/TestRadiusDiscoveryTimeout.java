/*
 * Sends a RADIUS discovery request to a loopback UDP socket that never answers and expects null,
 * bounded by a 30 s JUnit limit.
 */
package com.renretec.linkserver.plugin.device.ip.radius;

import static org.junit.Assert.assertNull;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import java.net.DatagramSocket;
import java.net.InetAddress;

import net.jradius.dictionary.AttributeDictionaryImpl;
import net.jradius.packet.attribute.AttributeFactory;

import org.junit.Test;

public class TestRadiusDiscoveryTimeout
{
  @Test(timeout = 30000)
  public void testSilentHostWithSubsecondTimeoutGivesNoResult() throws Exception
  {
    // The attribute dictionary is loaded into JRadius before any request is built.
    AttributeFactory.loadAttributeDictionary(new AttributeDictionaryImpl());
    // The socket is bound but never read, so no reply ever comes.
    try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
    {
      DataTable settings = new DataTable(RadiusServiceDefinition.VFT_SETTINGS_SHORT);
      DataRecord rec = settings.addRecord().setValue(RadiusServiceDefinition.VF_SETTINGS_AUTHENTICATION_PORT, silent.getLocalPort());
      rec.setValue("userName", "user").setValue("password", "secret").setValue(RadiusServiceDefinition.VF_SETTINGS_SECRET, "shared");
      
      // Null is the only accepted outcome. The 30 s limit fails the test if the call waits instead
      // of giving up.
      assertNull(new RadiusDiscoverableService(settings).checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(null, "127.0.0.1", 500, 1, rec));
    }
  }
}
