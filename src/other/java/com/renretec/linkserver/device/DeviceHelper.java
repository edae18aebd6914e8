/*
 * Static helpers for device contexts: a shared creation format whose driver field lists installed
 * device plugins and whose table is bound to the driver's creation properties, and a factory for
 * function-calling actions. It also converts synchronization options into records, recursively
 * merges asset enabled flags and provides variable accessors for context statistics. Static
 * initializers run in source order, so the driver field's choices are set before the creation
 * format adds that field.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceUtils;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.spc.ContextStatistics;

import java.text.MessageFormat;
import java.util.List;

public class DeviceHelper {
  /**
   * Lists installed device drivers as choices. Unlike the format built during device creation, it
   * has no null placeholder choice.
   */
  public static final FieldFormat<Object> DRIVER_FIELD = FieldFormat.create(
      "<driver>"
          + "<S>"
          + "<D=" + Lsres.get().getString("devDeviceDriver") + ">"
          + "<H=" + Lsres.get().getString("devDeviceDriverHelp") + ">");

  static {
    // The plugin map is read once, when this class is initialized.
    DRIVER_FIELD.setSelectionValues(LinkServer.getPluginDirector().getDevicePluginsMap());
  }

  public static final TableFormat DEVICE_CREATION_FORMAT = new TableFormat(1, 1);

  static {
    DEVICE_CREATION_FORMAT.addField(DRIVER_FIELD);
    DEVICE_CREATION_FORMAT.addField(DeviceUtils.NAME_FIELD);
    DEVICE_CREATION_FORMAT.addField(DeviceUtils.DESCRIPTION_FIELD);
    addDevicePropertiesBinding(DEVICE_CREATION_FORMAT);
  }

  public static void addDevicePropertiesBinding(TableFormat format) {
    Reference ref = new Reference();
    ref.setSchema("table");
    // When a driver is set, the table, targeted through a reference with schema "table", is bound
    // to the result of the current context's creationProperties function. With no driver the
    // expression yields null.
    Expression expression = new Expression("{driver} != null ? {.:creationProperties({})} : null");
    format.addBinding(ref, expression);
  }

  public static ServerActionDefinition createDeviceAction(ServerContext deviceContext, FunctionDefinition deviceFunctionDefinition) {
    // The action takes its name and description from the function definition and calls that
    // function on the given context. It asks for confirmation, shows a parameters dialog and then
    // shows the result.
    CallFunctionAction ac = new CallFunctionAction(deviceFunctionDefinition.getName(), deviceFunctionDefinition.getDescription(), deviceContext, deviceFunctionDefinition.getName());

    ac.setNeedConfirmation(true);
    ac.setShowParamsDialog(true);
    ac.setShowResult(true);
    ac.setIcon("cm_remote");
    ac.setGroup(ContextUtils.getVisualGroup(deviceFunctionDefinition.getGroup()));

    return ac;
  }

  public static String getMasterValueDescription(SettingSynchronizationOptions so, CallerController caller) {
    Context master = LinkServer.getContextManager().get(so.getMaster(), caller);
    // Argument 0 is the master context as looked up for the caller, and argument 1 is its path;
    // MessageFormat prints a null argument as "null".
    return MessageFormat.format(Lsres.get().getString("devUsingMasterValue"), master, so.getMaster());
  }

  /**
   * Values are appended by position, so their order and types must match the eight fields of the
   * synchronization options format. For example, the sync period goes sixth, as a long.
   */
  public static DataRecord convertSyncOptionsToRecord(String variable, String description, SettingSynchronizationOptions syncOptions) {
    TableFormat format = SettingSynchronizationOptionsFormat.FORMAT;
    DataRecord rec = new DataRecord(format);

    rec.addString(variable);
    rec.addString(description);
    rec.addInt(syncOptions.getMode());
    rec.addLong(syncOptions.getUpdateHistoryStorageTime());
    rec.addBoolean(syncOptions.isSaveEqualHistoricalValues());
    rec.addLong(syncOptions.getSyncPeriod());
    rec.addString(syncOptions.getFilter());
    rec.addString(syncOptions.getMaster());

    return rec;
  }

  /**
   * Update device assets tree with parameters from the current server assets tree.
   * @param deviceAssets - device assets tree
   * @param serverAssets - server assets tree
   */
  public static void mergeAssetsDefinitions(List<DeviceAssetDefinition> deviceAssets, List<DeviceAssetDefinition> serverAssets) {
    // Only a device asset that has a server asset with the same id takes that asset's enabled
    // flag, and only then are its children merged the same way. Server assets absent on the device
    // are ignored. Example: device [A[B]] and server [A disabled [B enabled]] leave A disabled and
    // B enabled.
    for (DeviceAssetDefinition deviceAsset : deviceAssets) {
      DeviceAssetDefinition serverAsset = findAssetDefinition(serverAssets, deviceAsset.getId());
      if (serverAsset != null) {
        deviceAsset.setEnabled(serverAsset.isEnabled());
        mergeAssetsDefinitions(deviceAsset.getChildren(), serverAsset.getChildren());
      }
    }
  }

  private static DeviceAssetDefinition findAssetDefinition(List<DeviceAssetDefinition> assets, String id) {
    // Linear search in which the first asset with a matching id wins.
    for (DeviceAssetDefinition asset : assets) {
      if (Util.equals(id, asset.getId())) {
        return asset;
      }
    }
    return null;
  }

  /**
   * Exposes a server context's statistics properties as a variable. Any other kind of context
   * makes the cast throw ClassCastException.
   */
  public static class StatisticsPropertiesAccessors implements VariableGetter, VariableSetter {

    @Override
    public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
      return ((BaseServerContext) con).getContextStatistics().getStatisticsProperties();
    }

    @Override
    public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable statisticsProperties) throws ContextException {
      BaseServerContext context = (BaseServerContext) con;

      // If validation throws, nothing below runs, so the stored properties stay unchanged.
      // Otherwise the new properties are saved before the approval flag is set.
      ContextStatistics.validateStatisticsProperties(context, statisticsProperties);

      context.getContextStatistics().setStatisticsProperties(statisticsProperties);

      context.saveStatistics();

      // Mark statistics as approved in the "cache" variable
      context.setVariableField("cache", "statisticsApproved", true, LinkServer.getCallerController());

      return true;
    }
  }

  /**
   * Read-only variable whose value is recomputed from the device's statistics on each read. It
   * requires a DefaultDeviceContext.
   */
  public static class StatisticsResultGetter implements VariableGetter {

    @Override
    public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
      return ((DefaultDeviceContext) con).getContextStatistics().results(con);
    }
  }
}
