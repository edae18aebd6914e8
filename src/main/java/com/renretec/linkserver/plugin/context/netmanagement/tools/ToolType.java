/*
 * Describes one kind of tool that a profile can create, such as alerts or charts, by a name,
 * description, icon and configuration header. Field names are derived from the name.
 * `addToProfileBuilderFormat` puts a visible boolean "create" field and a hidden boolean "enabled"
 * field into a profile form. `getToolNamesToShow` later reads that same create field from a filled
 * profile record. When it is set, the method asks the tool group to configure and create the tools
 * and returns their context paths.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.linkserver.device.DefaultDeviceContext;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ToolType {

    private String name;
    private String description;
    private String configurationHeader;

    private String icon;

    public ToolType(String nameString, String descriptionString, String iconString, String configurationHeaderString) {
        name = nameString;
        description = descriptionString;
        icon = iconString;
        this.configurationHeader = configurationHeaderString;
    }

    void addToProfileBuilderFormat(TableFormat aTableFormat) {
        aTableFormat.addField(FieldFormat.create(getCreateFieldName(), 'B', description, false).setIcon(icon));
        aTableFormat.addField(FieldFormat.create(getEnabledFieldName(), 'B').setHidden(true));
        // The create field's enabled state is bound to the hidden field's value, so code that sets
        // the hidden field controls whether the checkbox can be changed.
        aTableFormat.addBinding(getCreateFieldName() + "#" + "enabled", "{" + getEnabledFieldName() + "}");
    } // addToProfileBuilderFormat()

    public String getConfigurationHeader(String toolName) {
        // MessageFormat replaces the {0} placeholder of the header with the tool name.
        return MessageFormat.format(this.configurationHeader, toolName);
    }

    public String getCreateFieldName() {
        // Capitalises only the first letter, so the name "alerts" yields "createAlerts", matching
        // the field added in `addToProfileBuilderFormat`.
        return new StringBuilder("create").append(Character.toUpperCase(name.charAt(0))).append(name.substring(1)).toString();
    }

    public String getEnabledFieldName() {
        // The name "alerts" yields "alertsEnabled".
        return new StringBuilder(name).append("Enabled").toString();
    }

    public Collection<String> getToolNamesToShow(DataRecord profileRecord, AbstractToolGroup group, DefaultDeviceContext deviceContext, ServerActionCommandProcessor processor, CallerController callerController){

        // When the profile did not tick this tool's create box, no tools are built for it.
        if (!profileRecord.getBoolean(getCreateFieldName())) {
            return Collections.emptyList();
        }

        List<Context> contexts = group.configureAndCreateTools(this, deviceContext, processor, callerController);
        if (contexts == null)
            return Collections.emptyList();
        // A LinkedHashSet keeps the paths in creation order and drops duplicate paths.
        Set<String> names = new LinkedHashSet<String>();
        for (Context each : contexts) {
            names.add(each.getPath());
        }

        return names;
    }

    public String getName() {
        return name;
    }
}
