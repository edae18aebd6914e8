/*
 * Describes one JMX MBean query tool: it decides whether a device can use the query and, when
 * built, adds the query as a named row of that device's mbeanQueries table. isSupported first
 * requires a device whose driver is exactly JmxDeviceDriver, then looks for an asset whose
 * description starts with the prefix. The builder from createBuilder writes name, description and
 * query text back to the device and skips names already present.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.jmx;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractNetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.MonitoringEntityCreationError;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolSpecificationRegistry;
import com.renretec.linkserver.plugin.device.jmx.JmxDeviceDriver;

import java.text.MessageFormat;
import java.util.List;

import org.apache.log4j.Logger;

public class MBeanQuerySpecification extends AbstractNetworkManagementToolSpecification
{

  protected String text;
  protected String prefix;
  
  /**
   * Returns the driver only for a device context whose driver class is exactly JmxDeviceDriver; a
   * null context gives null, while a context that is not a DeviceContext makes the cast throw
   * ClassCastException.
   */
  public static JmxDeviceDriver asJmxDriver(Context aContext)
  {
    DeviceContext deviceContext = (DeviceContext) aContext;
    if (deviceContext == null)
    {
      return null;
    }
    DeviceDriver driver = deviceContext.getDriver();
    // Compares classes with equals, not instanceof, so a subclass of JmxDeviceDriver also yields
    // null.
    if (!driver.getClass().equals(JmxDeviceDriver.class))
    {
      return null;
    }
    return (JmxDeviceDriver) driver;
  }

  public MBeanQuerySpecification(final String nameString, final String descriptionString,
      final String queryText, final String mbeanPrefix)
  {
    super(nameString, descriptionString, ToolSpecificationRegistry.QUERY);
    text = queryText;
    prefix = mbeanPrefix;
  }

  @Override
  public DataTable getDefaultParametersDataTable(DeviceContext aDeviceContext, CallerController aCallerController)
  {
    return null;
  }

  @Override
  public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext,
                                   CallerController aCallerController)
  {
    return new AbstractToolBuilder(specificationDataRecord)
    {

      @Override
      public Context create(DeviceContext aDeviceContext, CallerController aCallerController)
          throws MonitoringEntityCreationError
      {
        try
        {
          DataTable queriesTable = aDeviceContext.getVariable("mbeanQueries", aCallerController);
          // findIndex gives null when no row has this name; an existing row makes create return
          // null instead of adding a second row, so repeated creation leaves one row per name.
          Integer index = queriesTable.findIndex("name", name);
          if (null != index)
          {
            return null;
          }
          DataRecord newQuery = queriesTable.addRecord();
          newQuery.setValue("name", name);
          newQuery.setValue("description", description);
          newQuery.setValue("query", MBeanQuerySpecification.this.text);
          // The changed table is written back as the device's mbeanQueries variable, and the
          // device context itself is returned as the created entity.
          aDeviceContext.setVariable("mbeanQueries", aCallerController, queriesTable);
          return aDeviceContext;
        } catch (ContextException ex)
        {
          throw new MonitoringEntityCreationError("Error creating query named " + name + " for " + aDeviceContext, ex);
        }
      }
    };
  }

  @Override
  public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
  {    
    if (asJmxDriver(aContext) == null)
    {
      return false;
    } 
    DataTable assetsTable;
    try
    {
      assetsTable = aContext.getVariable("assets", aCallerController);
    }catch (ContextException ex)
    {
      Logger.getLogger("ag.netmanagement").warn("Unable to obtain assets in " + aContext.getPath(), ex);
      return false;
    } 
    List<DeviceAssetDefinition> assets;
    try
    {
      // Each asset row becomes a DeviceAssetDefinition; a conversion failure, like a failure
      // reading assets, is logged and reported as unsupported.
      assets = DataTableConversion.beansFromTable(assetsTable, DeviceAssetDefinition.class,
                                                    DeviceAssetDefinition.FORMAT, true);
    } catch (DataTableException ex)
    {
      Logger.getLogger("ag.netmanagement").warn("Exception while converting assets table to beans in " + aContext.getPath(), ex);
      return false;
    } 
    for (DeviceAssetDefinition each : assets)
    {
      // Case-sensitive: with prefix "com.bea", an asset described "com.bea.server" matches and
      // "COM.BEA" does not; the first match returns true at once.
      if (each.getDescription().startsWith(prefix))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public String getDescription(DeviceContext aDeviceContext)
  {
    // The localized description is the MessageFormat pattern and the device description fills {0},
    // so "Memory of {0}" for device "srv1" gives "Memory of srv1"; single quotes in the pattern
    // act as MessageFormat quoting.
    return MessageFormat.format(super.getDescription(aDeviceContext), aDeviceContext.getDescription());
  }

}
