/*
 * Runs a ServicesSelectionStage over a single "http" service definition and answers its edit
 * request with an anonymous command processor that overwrites the timeout and retries fields. The
 * stage returns the definitions keyed by service name, and the test checks that the values from
 * the edited table replaced those the definition was built with.
 */
package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import com.renretec.aggregate.common.action.EditDataMerger;
import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.plugin.context.discovery.stages.StageExecutionEnvironment;

/**
 * The services table as the user confirms it sets up the service definitions the discovery uses.
 */
public class TestServicesSelectionStage
{
  @Test
  public void testEditedTimeoutAndRetriesApplied()
  {
    Map<String, DiscoverableServiceDefinition> services = new LinkedHashMap<String, DiscoverableServiceDefinition>();
    services.put("http", new DiscoverableServiceDefinition(null, "http", "HTTP", new DataTable(), 1000, 1, true));
    // The definition starts from 1000 and 1, so the asserts can pass only if the confirmed table's
    // 3000 and 4 were applied.
    ServicesSelectionStage stage = new ServicesSelectionStage("services", new ServicesSelectionStageDefinition("services"), services);
    
    // the user sets a timeout of 3000 and 4 retries and confirms
    ServerActionCommandProcessor user = new ServerActionCommandProcessor(null)
    {
      @Override
      public DataTable editData(RequestIdentifier requestId, EditDataMerger merger, boolean batchEntry, String title, DataTable data, boolean useDockableFrame,
          boolean readOnly, String iconId, String helpId, String help, Context defaultContext, WindowLocation location, DashboardProperties dashboard,
          String expression, Long period)
      {
        // With one service the table is expected to hold one row, so editing the first record
        // covers it; the returned table stands for the user's confirmed answer.
        data.rec().setValue(ServicesSelectionStageDefinition.FIELD_SERVICE_TIMEOUT, 3000L);
        data.rec().setValue(ServicesSelectionStageDefinition.FIELD_SERVICE_RETRIES, 4);
        return data;
      }
    };
    // The environment carries the answering processor and the user name admin.
    DiscoverableServiceDefinition http = stage.execute(new StageExecutionEnvironment(user, null, "admin")).get("http");
    
    assertEquals(3000L, http.getDiscoveryTimeout());
    assertEquals(4, http.getDiscoveryRetries());
  }
}
