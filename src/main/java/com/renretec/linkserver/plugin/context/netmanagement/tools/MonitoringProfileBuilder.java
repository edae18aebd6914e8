/*
 * Builds and runs a monitoring setup dialog for one device. The constructor offers each candidate
 * tool group the chance to register itself through addMonitoringGroup. execute then turns every
 * registered group into one row of a table and has the command processor show that table for
 * editing. For each edited row, every registered tool type returns the context names to display,
 * and the system tree is opened on all of them together. execute relies on the groups map that the
 * constructor filled.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class takes a list of monitoring tool groups (e.g. entities of specific
 * types with related alerts and scripts) and a DataTable containing parameters
 * used to configure them for a specific host. Then it creates and configures
 * corresponding entities on a host and opens system tree on all of them.
 */
public class MonitoringProfileBuilder
{
    public static String MONITORING_GROUP_FIELD = "monitoringGroup";
    public static String FIELD_ICON = "icon";
    
    /**
     * Shared by every instance and never changed after the static block. Holds the read-only group
     * name field, a hidden nullable icon field, and then the fields that each tool type appends,
     * in registry order.
     */
    public static TableFormat PROFILE_BUILDER_FORMAT = new TableFormat();
    
    static
    {
        PROFILE_BUILDER_FORMAT.addField(FieldFormat.create(MONITORING_GROUP_FIELD, 'S', Lres.get().getString("monitoringGroup")).setReadonly(true));
        PROFILE_BUILDER_FORMAT.addField(FieldFormat.create(FIELD_ICON, 'S').setNullable(true).setHidden(true));
        for (ToolType each : ToolSpecificationRegistry.TOOL_TYPES)
        {
            each.addToProfileBuilderFormat(PROFILE_BUILDER_FORMAT);
        }
    }
    
    private DefaultDeviceContext deviceContext;
    protected ServerActionCommandProcessor processor;
    protected CallerController callerController;
    
    // NB: using LinkedHashMap to maintain the order of groups
    protected Map<String, AbstractToolGroup> groups;
    
    public MonitoringProfileBuilder(DefaultDeviceContext aDeviceContext, ServerActionCommandProcessor aLinkServerCommandProcessor, CallerController aCallerController, List<AbstractToolGroup> toolGroups)
    {
        deviceContext = aDeviceContext;
        processor = aLinkServerCommandProcessor;
        callerController = aCallerController;
        
        // Insertion order decides the order of the rows in the setup table.
        groups = new LinkedHashMap();
        
        for (AbstractToolGroup group : toolGroups)
        {
            // The group decides whether it applies to this device and caller. If it does, it calls
            // back into addMonitoringGroup, so groups that are not supported never reach the map.
            group.addIfSupported(this, deviceContext, callerController);
        }
    }
    
    public void addMonitoringGroup(AbstractToolGroup aMonitoringGroup)
    {
        // Groups are keyed by name. A second group with the same name replaces the first but keeps
        // the first one's position in the map.
        groups.put(aMonitoringGroup.getName(), aMonitoringGroup);
    }
    
    public void execute()
    {
        // The shared format is cloned so that setting the row limits does not change it for other
        // instances. Setting both min and max to the group count fixes the row count: three groups
        // give exactly three rows, which the user cannot add to or delete.
        DataTable profileDataTable = new DataTable(PROFILE_BUILDER_FORMAT.clone().setMinRecords(groups.size()).setMaxRecords(groups.size()));
        for (AbstractToolGroup each : groups.values())
        {
            profileDataTable.addRecord(each.asRecord(deviceContext, callerController));
        }
        
        DataTable profileRecords = processor.editData(Lres.get().getString("monitoringProfileSetup"), profileDataTable);
        // A null result means the edit was not confirmed, so no tool type is consulted and no tree
        // is shown.
        if (profileRecords == null)
            return;
        
        List<String> contextNamesToShow = new LinkedList<String>();
        
        for (DataRecord profileRecord : profileRecords)
        {
            // The name field is read-only, so it still matches a key in groups and can be used to
            // find the original group object.
            String groupName = profileRecord.getString(MONITORING_GROUP_FIELD);
            for (ToolType each : ToolSpecificationRegistry.TOOL_TYPES)
            {
                contextNamesToShow.addAll(each.getToolNamesToShow(profileRecord, groups.get(groupName), deviceContext, processor, callerController));
            }
        }
        // Opens a single tree view listing the names from all rows and tool types, in the order
        // they were gathered; the list may be empty.
        processor.showSystemTree(Lres.get().getString("setupMonitoringProfileResults"), contextNamesToShow.toArray(new String[contextNamesToShow.size()]));
    }
}
