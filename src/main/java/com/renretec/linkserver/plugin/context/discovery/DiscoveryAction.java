/*
 * Runs the staged network-device discovery as a server action, then offers to build a map of the
 * devices it created. execute hands the caller, processor, a user name and the stage holder to a
 * DiscoveryPerformer, and passes itself as the DiscoveryListener, so the performer calls
 * processCreatedDevices back after the results are applied. The action definition must implement
 * StageHolderProvider, because both the holder and the status-report flag are read through that
 * cast.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.map.CreateMapAction;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;
import com.renretec.linkserver.plugin.context.widgets.WidgetsContext;

import java.util.List;

public class DiscoveryAction extends ServerAction implements DiscoveryListener {

    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_START_ADDRESS = "startAddress";

    private static final int MAX_MAP_SIZE = 20;

    @Override
    protected ActionResult execute(ServerActionInput parameters) {
	Context parent = getDefiningContext().getParent();

	// The user name comes from the parent of the defining context when that parent is a
	// UserContext; otherwise it is the caller's own user name.
	DiscoveryPerformer environment = new DiscoveryPerformer(getCallerController(), getProcessor(), (parent instanceof UserContext ? parent.getName() : getCallerController().getUsername()),
		((StageHolderProvider) getActionDefinition()).getStageHolder());

	DiscoveryResultRepository statistics = environment.execute(this);

	if (((StageHolderProvider) getActionDefinition()).getShowStatusReport())
	    showStatusReport(statistics);

	return null;
    }

    private void showStatusReport(DiscoveryResultRepository statistics) {
	if (statistics == null)
	    return;

	DataTable table = statistics.asStatusReportTable();

	// A null or zero-record table shows nothing, so the processor is never asked to edit an empty
	// report.
	if (table == null || table.getRecordCount() == 0)
	    return;

	getProcessor().editData(Lres.get().getString("statusReport"), table, false, true);

    }

    @Override
    /**
     * Hook created device to map
     */
    public void processCreatedDevices(List<DeviceContext> createdDevices, String userName) {
	createMapIfNeeded(createdDevices, userName);
    }

    /**
     * create map, based on new devices
     * 
     * @param createdDevices
     * @param userName
     */
    private void createMapIfNeeded(List<DeviceContext> createdDevices, String userName) {
	// Only lists of 1 to 19 devices lead to a map offer. A null or empty list returns without
	// asking, and so does a list of 20 or more (MAX_MAP_SIZE): 19 devices get the question, 20 do
	// not.
	if (createdDevices == null || createdDevices.isEmpty() || createdDevices.size() >= MAX_MAP_SIZE)
	    return;

	if (getProcessor().confirm(Lres.get().getString("mapQuestion"))) {
	    WidgetsContext ctx = WidgetManager.get().getWidgetsContext(userName);
	    try {
		DataTable createdDevicesTable = new DataTable(CreateMapAction.FORMAT_DEFAULT_DEVICES);
		for (DeviceContext eachDeviceContext : createdDevices) {
		    // Null entries are skipped, so the table holds one path record for each non-null
		    // device.
		    if (eachDeviceContext == null) {
			continue;
		    }
		    createdDevicesTable.addRecord().addString(eachDeviceContext.getPath());
		}

		// Without a widgets context for the user, the table is built but no redirect happens. A
		// ContextException raised anywhere in this block is only logged at debug level.
		if (ctx != null) {
		    redirect(ctx, ctx.getActionDefinition("createMap"), new ServerActionInput(createdDevicesTable));
		}
	    } catch (ContextException ex) {
		DiscoveryPerformer.getLogger().debug("Error while creating map", ex);
	    }
	}

    }

    public static TableFormat addressTableFormat() {
	TableFormat addressFormat = new TableFormat();
	FieldFormat ff = hostAddressFieldFormat();
	addressFormat.addField(ff);
	return addressFormat;
    }

    public static FieldFormat hostAddressFieldFormat() {
	return FieldFormat.create(FIELD_ADDRESS, FieldFormat.STRING_FIELD, Lres.get().getString("ipAddressOrHostName"));
    }
}
