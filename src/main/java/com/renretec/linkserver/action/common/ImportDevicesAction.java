/*
 * Device import variant of ImportAction: the user picks a device plugin type, the access and
 * custom variable groups are offered for mapping, and both template and real children are made
 * through the container's add function with that type and a name. The name comes from the
 * genericProperties mapping for the row, falling back to a generated child name.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.device.GenericProperties;

import java.util.Arrays;
import java.util.List;

public class ImportDevicesAction extends ImportAction {

    @Override
    public String selectDeviceType(ServerActionCommandProcessor processor) {
        // Shows a one-row form with a list of device plugins and returns the chosen value, or null
        // when editData returns null.
        String fieldName = "type";
        FieldFormat ff = FieldFormat.create(fieldName, 'S');

        ff.setDescription(Lsres.get().getString("devDeviceType"));
        ff.setEditor("list");

        ff.setSelectionValues(Server.getPluginDirector().getDevicePluginsMap());

        TableFormat rf = new TableFormat(ff);
        // A minimum and maximum of one record make the form a single choice.
        rf.setMinRecords(1);
        rf.setMaxRecords(1);

        DataTable table = new SimpleDataTable(rf, true);

        table = processor.editData(Lsres.get().getString("devDeviceType"), table);

        if (table == null)
            return null;

        return table.rec().getString(fieldName);
    }

    @Override
    protected List<String> getVariableGroups() {
        return Arrays.asList("access", "custom");
    }

    @Override
    protected String createTemplateContext(EditableChildrenContext container, String type) throws ContextException {
        // The template is added with the selected type so its variable definitions match the
        // devices being imported.
        container.callFunction("add", getCallerController(), type, TEMPLATE_RESOURCE_NAME);
        return TEMPLATE_RESOURCE_NAME;
    }

    @Override
    protected Context createContext(EditableChildrenContext container, String type, DataTable data, int index, DataTable mappings, DataTable report) {
        DataTable genericProperties;

        try {
            // Only the name field of the mapped genericProperties is used here; a mapping error
            // reports the row and skips it.
            genericProperties = processMappingsForVariable(container, "genericProperties",
                    Lsres.get().getString("devGenericDeviceProps"), GenericProperties.FORMAT, data, index, mappings, report);
        } catch (Exception ex) {
            Log.CORE.error(Lsres.get().getString("acErrCreatingObject"), ex);
            report.addRecord().addInt(index).addBoolean(false).addString(null)
                    .addString(Lsres.get().getString("acErrCreatingObject") + ex.toString());
            return null;
        }

        String name = (genericProperties != null) ? genericProperties.rec().getString("name") : null;
        if (name == null || name.length() == 0) {
            name = container.generateChildName();
        }

        // Arguments are positional, type then name, so the add function's input format is expected
        // to list its fields in that order.
        DataTable addData = new SimpleDataTable(container.getFunctionDefinition("add").getInputFormat(), new Object[]{type, name});

        try {
            container.callFunction("add", getCallerController(), addData);
        } catch (Exception ex) {
            Log.CORE.error(Lsres.get().getString("acErrCreatingObject"), ex);
            report.addRecord().addInt(index).addBoolean(false).addString(null)
                    .addString(Lsres.get().getString("acErrCreatingObject") + ex.toString());
            return null;
        }
        return container.getChild(name, getCallerController());
    }
}
