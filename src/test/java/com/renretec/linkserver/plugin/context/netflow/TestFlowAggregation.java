/*
 * Three NetFlow tests that need no server: a memory cache's flow set, the adaptive chart
 * aggregation over one stored row, and the WHERE text built from query parameters. The chart test
 * sets the static firstProcessor field by reflection. tearDown clears it after every test so that
 * no other test sees that processor.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.linkserver.plugin.context.netflow.functions.ChartDataAdaptiveAggregation;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetTopCountries;
import com.renretec.linkserver.plugin.context.netflow.processors.CacheProcessor;
import com.renretec.linkserver.plugin.context.netflow.processors.NetFlowProcessor;
import com.renretec.linkserver.plugin.context.netflow.protocol.Flow;
import com.renretec.linkserver.plugin.context.netflow.protocol.flowv5.NetFlowPacketV5;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Flows kept by the memory cache, chart points made of stored rows and the filter of flow queries.
 */
public class TestFlowAggregation
{
  @After
  public void tearDown() throws Exception
  {
    setField(NetFlowProcessor.class, null, "firstProcessor", null);
  }

  @Test
  public void testCacheKeepsDistinctFlowsWithEqualTotals() throws Exception
  {
    // A v5 datagram: a 24-byte header counting two records, then two 48-byte records.
    ByteBuffer b = ByteBuffer.allocate(24 + 2 * 48);
    b.putShort((short) 5).putShort((short) 2).putInt(0).putInt(0).putInt(0).putInt(1).putInt(0);
    for (String src : new String[] { "10.0.0.1", "10.0.0.3" })
    {
      b.put(InetAddress.getByName(src).getAddress()).put(InetAddress.getByName("10.0.0.2").getAddress());
      // In each record the next hop and interfaces are zero, there is one packet of 100 bytes, and
      // the remaining 24 bytes are zero, so the two flows differ only in source address.
      b.putInt(0).putInt(0).putInt(1).putInt(100).put(new byte[24]);
    }
    List<Flow> packetFlows = new NetFlowPacketV5("192.0.2.60", b.array(), b.capacity()).getFlows();
    Field field = CacheProcessor.class.getDeclaredField("flows");
    field.setAccessible(true);
    // Reads the private flow set of a fresh processor; the set must hold both flows, not merge
    // them because their totals are equal.
    Set<Flow> flows = (Set<Flow>) field.get(new CacheProcessor(60000L, 1000L, 0f, null));
    flows.addAll(packetFlows);
    assertEquals(2, flows.size());
  }

  @Test
  public void testChartKeepsLastRow() throws Exception
  {
    setField(NetFlowProcessor.class, null, "firstProcessor", new CacheProcessor(60000L, 1000L, 0f, null));
    List rows = Collections.singletonList(new Object[] { new Timestamp(System.currentTimeMillis()), 100L });
    List result = new ChartDataAdaptiveAggregation(false).aggregateData(rows);
    assertEquals(1, result.size());
    // The single row's value, 100, comes through as the one point.
    assertEquals(100L, ((Object[]) result.get(0))[1]);
  }

  @Test
  public void testFilterSeparatesProtocolFromNextCondition() throws Exception
  {
    DataTable parameters = new SimpleDataTable(FunctionGetTopCountries.makeInputDataFormat(), true);
    parameters.rec().setValue("protocol", 6);
    parameters.rec().setValue("tos", 0);
    String where = NetFlowHelper.makeQueryWhere("", parameters);
    // The protocol condition must end with a space before the AND that joins the tos condition, as
    // "=6 " followed by SQL_AND.
    assertTrue(where, where.contains("=6 " + NetFlowHelper.SQL_AND));
  }

  private static void setField(Class cls, Object target, String name, Object value) throws Exception
  {
    // With a null target, the field must be static.
    Field field = cls.getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }
}
