package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionAggregateStorage;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetTopCountries;
import com.renretec.linkserver.plugin.context.netflow.functions.NetFlowFunctionDefinition;
import com.renretec.linkserver.tests.ServerFixture;
import com.renretec.linkserver.tests.ServerTestCase;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * A NetFlow v5 packet sent to the collector's UDP port (a free port set in the plugin's settings
 * before it starts) becomes a flow record: the memory cache, aggregated as a user does, gives its
 * traffic to the country of local addresses for its private source address.
 */
public class TestNetFlowCollector extends ServerTestCase
{
  private final int port;
  
  public TestNetFlowCollector() throws Exception
  {
    super(SetupType.NORMAL);
    // A port free at this moment. The socket is closed at once so the collector can bind it.
    try (DatagramSocket socket = new DatagramSocket())
    {
      port = socket.getLocalPort();
    }
    // The fixture is replaced so the port is written into the plugin's settings once the context
    // tree is loaded, before the collector starts.
    fixture = new ServerFixture()
    {
      @Override
      protected void contextTreeLoaded() throws Exception
      {
        Context config = NetFlowConfigurations.getConfigContext();
        // The clone leaves the table read back unchanged; the settings change only through
        // setVariable.
        DataTable settings = config.getVariable(NetFlowConfigurations.V_CONFIG, Server.getCallerController()).clone();
        settings.rec().setValue(NetFlowConfigurations.VF_CONFIG_NETFLOW_PORT, port);
        settings.rec().setValue(NetFlowConfigurations.VF_CONFIG_SFLOW_PORT, 0);
        config.setVariable(NetFlowConfigurations.V_CONFIG, Server.getCallerController(), settings);
      }
    };
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.netflow");
  }
  
  public void testV5PacketMakesLocalFlow() throws Exception
  {
    // A 24-byte v5 header with a flow count of 1, then one 48-byte flow record. The record's last
    // 8 bytes (AS numbers, masks, padding) stay zero from allocate.
    ByteBuffer packet = ByteBuffer.allocate(24 + 48);
    packet.putShort((short) 5).putShort((short) 1).putInt(1000).putInt((int) (System.currentTimeMillis() / 1000)).putInt(0).putInt(1).putInt(0);
    packet.put(InetAddress.getByName("192.168.10.20").getAddress()).put(InetAddress.getByName("192.0.2.1").getAddress()).putInt(0);
    // Interfaces 1 and 2, 3 packets, 1500 octets, first and last seen at uptime 0 and 900.
    packet.putShort((short) 1).putShort((short) 2).putInt(3).putInt(1500).putInt(0).putInt(900);
    // 40000 casts to a negative short, but its two bytes are those of unsigned 40000. Protocol 6
    // is TCP.
    packet.putShort((short) 40000).putShort((short) 80).put((byte) 0).put((byte) 0).put((byte) 6).put((byte) 0);
    try (DatagramSocket socket = new DatagramSocket())
    {
      socket.send(new DatagramPacket(packet.array(), packet.capacity(), InetAddress.getLoopbackAddress(), port));
    }
    
    Context config = NetFlowConfigurations.getConfigContext();
    DataTable top = null;
    // Up to 100 rounds, 100 ms apart. Each round aggregates the memory cache before the query, as
    // a user does. The time window runs from an hour back to a minute ahead, so it covers the
    // packet's timestamp.
    for (int i = 0; i < 100 && (top == null || top.getRecordCount() == 0); i++)
    {
      Thread.sleep(100);
      config.callFunction(FunctionAggregateStorage.NAME, getCaller(), new SimpleDataTable(FunctionAggregateStorage.makeInputDataFormat(), (Object) 0));
      DataTable parameters = new SimpleDataTable(FunctionGetTopCountries.makeInputDataFormat(), true);
      parameters.rec().setValue(NetFlowFunctionDefinition.FIF_MAX_RESULTS, 10);
      parameters.rec().setValue(NetFlowFunctionDefinition.FIF_START_TIME, new Date(System.currentTimeMillis() - 3600000));
      parameters.rec().setValue(NetFlowFunctionDefinition.FIF_END_TIME, new Date(System.currentTimeMillis() + 60000));
      top = config.callFunction(FunctionGetTopCountries.NAME, getCaller(), parameters);
    }
    
    assertEquals(1, (int) top.getRecordCount());
    assertEquals(CountryResolver.get().getCountryNameByCountryId(CountryResolver.ID_LOCAL_IP), top.rec().getString(FunctionGetTopCountries.FOF_COUNTRY_NAME));
    // The single flow's 1500 octets, all given to the one country row.
    assertEquals(Long.valueOf(1500), top.rec().getLong("bytes"));
  }
}
