/*
 * Tracker tool specification that holds default period, history storage time and hide-if-no-status
 * values and merges them into the parameters table. getDefaultParametersDataTable takes a
 * subclass's specific table and appends three fields taken from Tracker.FORMAT with these
 * defaults. It then copies the specific data into a table of that widened format.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.types.trackers;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractNetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolSpecificationRegistry;
import com.renretec.linkserver.plugin.context.trackers.Tracker;

public abstract class TrackerSpecification extends AbstractNetworkManagementToolSpecification {
    /**
     * Defaults for the period, historyStorageTime and hideIfNoStatus fields, set once by the
     * constructor.
     */
    protected long defaultPeriod;
    protected long defaultHistoryStorageTime;
    protected boolean defaultHideIfNoStatus;

    public TrackerSpecification(String nameString, String descriptionString,
            long defaultPeriodLong, long defaultHistoryStorageTimeLong, boolean hideIfNoStatusBoolean) {
        super(nameString, descriptionString, ToolSpecificationRegistry.TRACKER);
        defaultPeriod = defaultPeriodLong;
        defaultHistoryStorageTime = defaultHistoryStorageTimeLong;
        defaultHideIfNoStatus = hideIfNoStatusBoolean;
    }

    private boolean getDefaultHideIfNoStatus() {
        return defaultHideIfNoStatus;
    }

    @Override
    public DataTable getDefaultParametersDataTable(DeviceContext aDeviceContext, CallerController aCallerController) {
        DataTable specificParameters = getDefaultSpecificParameters(aDeviceContext, aCallerController);
        // Fields are added to a clone of the specific format rather than to that format itself.
        TableFormat newFormat = specificParameters.getFormat().clone();
        // Each field definition comes from Tracker.FORMAT via clone(), with only its default
        // replaced by this specification's value.
        newFormat.addField(Tracker.FORMAT.getField("period").clone().setDefault(Long.valueOf(getDefaultPeriod())));
        newFormat.addField(Tracker.FORMAT.getField("historyStorageTime").clone().setDefault(Long.valueOf(getDefaultStorageTime())));
        newFormat.addField(Tracker.FORMAT.getField("hideIfNoStatus").clone().setDefault(Boolean.valueOf(getDefaultHideIfNoStatus())));

        DataTable newParameters = new DataTable(newFormat);
        // Data is copied after the format is complete, so the returned table has the specific
        // fields followed by period, historyStorageTime and hideIfNoStatus.
        DataTableReplication.copy(specificParameters, newParameters);

        return newParameters;
    }

    private long getDefaultPeriod() {
        return defaultPeriod;
    }

    public abstract DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController);

    private long getDefaultStorageTime() {
        return defaultHistoryStorageTime;
    }

}
