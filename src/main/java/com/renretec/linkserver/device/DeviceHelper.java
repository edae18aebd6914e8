/*
 * Static helpers for device handling. It provides a shared creation table format with driver, name
 * and description fields, plus a binding that fills in driver-specific properties. It also
 * converts synchronization options into a record and merges the enabled flags of server asset
 * definitions into device ones. The two nested classes are variable accessors that read and write
 * context statistics on BaseServerContext.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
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
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.plugin.ServerPluginDirector;
import com.renretec.linkserver.statistics.ContextStatistics;

import java.util.List;

public class DeviceHelper {

    /**
     * Shared driver field. The static block below sets its choices from the plugin director.
     */
    public static final FieldFormat<Object> DRIVER_FIELD = FieldFormat
            .create("<driver><S><D=" + Lsres.get().getString("devDeviceDriver") + "><H=" + Lsres.get().getString("devDeviceDriverHelp") + ">");

    /**
     * Choices are filled only if the plugin director exists when the class is initialized.
     * Otherwise the field has no driver choices. Static blocks run in textual order, so this runs
     * before DEVICE_CREATION_FORMAT adds the field.
     */
    static
    {
        ServerPluginDirector pluginDirector = Server.getPluginDirector();
        if (pluginDirector != null)
        {
            DRIVER_FIELD.setSelectionValues(pluginDirector.getDevicePluginsMap());
        }
    }

    public static final TableFormat DEVICE_CREATION_FORMAT;

    static
    {
        // Uses the same (1, 1) arguments as the form CreateDeviceAction builds. Field order here
        // is driver, then name, then description.
        DEVICE_CREATION_FORMAT = new TableFormat(1, 1);
        DEVICE_CREATION_FORMAT.addField(DRIVER_FIELD);
        DEVICE_CREATION_FORMAT.addField(DeviceUtils.NAME_FIELD);
        DEVICE_CREATION_FORMAT.addField(DeviceUtils.DESCRIPTION_FIELD);
        addDevicePropertiesBinding(DEVICE_CREATION_FORMAT);
    }

    /**
     * Adds a binding with schema "table" to the given format. It evaluates to null while no driver
     * is chosen, and otherwise to the result of the current context's creationProperties function
     * called with an empty table.
     */
    public static void addDevicePropertiesBinding(TableFormat format)
    {
        Reference ref = new Reference();
        ref.setSchema("table");

        Expression expression = new Expression(
                "{driver} != null ? {.:creationProperties({})} : null");

        format.addBinding(ref, expression);
    }

    /**
     * Takes the name and description from the arguments and copies every other value from the
     * options into a new record of the synchronization options format.
     */
    public static DataRecord convertSyncOptionsToRecord(String variable, String description, SettingSynchronizationOptions syncOptions)
    {
        // Converts the synchronization options into a record
        TableFormat format = SettingSynchronizationOptionsFormat.FORMAT;

        DataRecord rec = new DataRecord(format);

        rec.setValue("name", variable);
        rec.setValue("description", description);
        rec.setValue("mode", syncOptions.getMode());
        rec.setValue("updateHistoryStorageTime", syncOptions.getUpdateHistoryStorageTime());
        rec.setValue("historyRate", syncOptions.getHistoryRate());
        rec.setValue("syncPeriod", syncOptions.getSyncPeriod());
        rec.setValue("deliverUpdates", syncOptions.getDeliverUpdates());
        rec.setValue("condition", syncOptions.getCondition());
        rec.setValue("filter", syncOptions.getFilter());
        rec.setValue("master", syncOptions.getMaster());

        return rec;
    }

    /**
     * Changes the device list in place. For each device asset whose id matches a server asset at
     * the same level, it copies the server's enabled flag and recurses into the children.
     * Unmatched device assets keep their flag, and server-only assets are ignored. For example,
     * device [A[A1]] with server [A off [A1 on]] ends as A off and A1 on.
     */
    public static void mergeAssetsDefinitions(List<DeviceAssetDefinition> deviceAssets, List<DeviceAssetDefinition> serverAssets)
    {
        for (DeviceAssetDefinition deviceAsset : deviceAssets)
        {
            DeviceAssetDefinition serverAsset = findAssetDefinition(serverAssets, deviceAsset.getId());
            if (serverAsset != null)
            {
                deviceAsset.setEnabled(serverAsset.isEnabled());
                mergeAssetsDefinitions(deviceAsset.getChildren(), serverAsset.getChildren());
            }
        }
    }

    /**
     * Linear search that returns the first asset with an equal id, or null when none matches.
     */
    private static DeviceAssetDefinition findAssetDefinition(List<DeviceAssetDefinition> assets, String id)
    {
        for (DeviceAssetDefinition asset : assets)
        {
            if (Util.equals(id, asset.getId())) return asset;
        }
        return null;
    }


    /**
     * Returns null for contexts that are not a BaseServerContext instead of failing.
     */
    public static class StatisticsResultGetter implements VariableGetter
    {

        @Override
        public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
        {
            if (!(con instanceof BaseServerContext))
            {
                return null;
            }

            return ((BaseServerContext) con).getContextStatistics().results(con);
        }

    }

    /**
     * Casts without a type check, so it must only be attached to BaseServerContext variables.
     */
    public static class StatisticsPropertiesAccessors implements VariableGetter, VariableSetter
    {

        @Override
        public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
        {
            return ((BaseServerContext) con).getContextStatistics().getStatisticsProperties();
        }

        @Override
        public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable statisticsProperties) throws ContextException
        {
            BaseServerContext context = (BaseServerContext) con;
            
            // Validation runs first, so rejected properties are neither applied nor saved. A
            // successful set is persisted right away and always returns true.
            ContextStatistics.validateStatisticsProperties(context, statisticsProperties);
            context.getContextStatistics().setStatisticsProperties(statisticsProperties, context.getContextManager());
            context.saveStatistics();
            return true;
        }

    }

}
