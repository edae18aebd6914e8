package com.renretec.linkserver.plugin.context.scripts;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.ResourceBuilder;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.statistics.ChannelProperties;
import com.renretec.linkserver.statistics.ContextStatistics;
import com.renretec.linkserver.statistics.Statistics;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The repository script slaBreakdown builds from its source beside the scripts context and, run on
 * a channel whose values rise, tells when they reach the SLA value.
 */
public class TestSlaBreakdownScript extends ServerTestCase
{
  public TestSlaBreakdownScript()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.scripts");
  }
  
  public void testBuildAndRun() throws Exception
  {
    DefaultDeviceContext device = createVirtualDevice("demo");
    DataTable channels = new SimpleDataTable(ContextStatistics.VFT_CHANNEL_STATISTICS_PROPERTIES);
    channels.addRecord("sine", "none", true, new ChannelProperties().toDataTable());
    device.getContextStatistics().setStatisticsProperties(channels, device.getContextManager());
    Statistics channel = device.getContextStatistics().getStatisticsChannel("sine");
    // Whole minutes, 30 back from now: at 10:47:30 the start is 10:17:00, so the 30 updates end a
    // minute before the current one.
    long start = (System.currentTimeMillis() / 60000 - 30) * 60000;
    for (int i = 0; i < 30; i++)
    {
      // Values rise 0.01 a minute from 0.00 to 0.29, so none of them reaches the slaValue of 1.
      channel.update(i / 100.0, new Date(start + i * 60000L));
    }
    
    // Only the slaBreakdown builder runs, building the script for DEFAULT_OWNER beside the scripts
    // context.
    for (ResourceBuilder builder : RepositoryManager.get().getBuilders())
    {
      if (ScriptsContext.SLA_BREAKDOWN.equals(builder.getName()))
      {
        RepositoryManager.get().build(builder, DEFAULT_OWNER);
      }
    }
    Context script = getContextManager().get(ContextUtils.scriptContextPath(DEFAULT_OWNER, ScriptsContext.SLA_BREAKDOWN), getCaller());
    assertNotNull(script);
    
    Map<String, Object> p = new LinkedHashMap<>();
    p.put("deviceContextPath", device.getPath());
    p.put("channelName", "sine");
    p.put("grouping", 2);
    p.put("aggregation", 0);
    p.put("slaValue", 1);
    DataTable result = script.callFunction("execute", getCaller(), DataTableUtils.wrapToTable(p));
    // The values never reach 1, so the date told lies past the data, later than an hour after
    // start.
    assertTrue(result.rec().getDate("date").after(new Date(start + 60 * 60000L)));
  }
}
