package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.plugin.context.netmanagement.os.OsMonitoring;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.ArrayList;
import java.util.List;

/**
 * What a user adds with its defaults: a Local System device from its creation properties, and the
 * repository resources of the datacenter plugin and the WMI queries, each built from its
 * properties file.
 */
public class TestNewResources extends ServerTestCase
{
  private static final String LOCAL_SYSTEM = "com.renretec.linkserver.plugin.device.local-system";
  
  public TestNewResources()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad(LOCAL_SYSTEM);
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.datacenter");
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.dashboards");
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.models");
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.widgets");
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.queries");
  }
  
  public void testLocalSystemFromCreationProperties() throws Exception
  {
    ServerContext devices = getServerContext(ContextUtils.devicesContextPath(DEFAULT_OWNER));
    // The driver's default creation properties, name included, are passed to add unchanged.
    DataTable properties = devices.callFunction("creationProperties", getCaller(), new SimpleDataTable(new TableFormat(1, 1, "<driver><S>"), LOCAL_SYSTEM));
    devices.callFunction("add", getCaller(), properties);
    
    // The device is looked up under the name from those properties.
    assertNotNull(getServerContext(ContextUtils.deviceContextPath(DEFAULT_OWNER, properties.rec().getString("name"))));
  }
  
  public void testRepositoryResourcesBuilt() throws Exception
  {
    OsMonitoring.createResources();
    RepositoryManager rm = RepositoryManager.get();
    List<String> missing = new ArrayList<String>();
    int built = 0;
    for (ResourceBuilder builder : rm.getBuilders())
    {
      // Only datacenter builders and WMI query builders are built here.
      if (builder.getPathPattern().contains("dataCente") || builder.getPathPattern().contains(".wmi"))
      {
        rm.build(builder, DEFAULT_OWNER);
        built++;
        if (!rm.exists(builder, DEFAULT_OWNER))
        {
          missing.add(builder.getName());
        }
      }
    }
    // 23 builders across both sets; adding or removing one changes this count.
    assertEquals(23, built);
    // Comparing strings prints the names that were not built.
    assertEquals("[]", missing.toString());
  }
}
