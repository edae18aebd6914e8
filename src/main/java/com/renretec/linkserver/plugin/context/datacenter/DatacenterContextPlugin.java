/*
 * Registers this plugin's resource builders with the RepositoryManager and then runs the inherited
 * install on the given ContextManager. The builders are widgets, a dashboard and a model backed by
 * properties-based builder classes, plus two virtual devices. All of the non-device builders share
 * one Group definition. When either device builder runs, it creates its device for "admin" and
 * adds it to an "admin" device group with that same group's name, creating the group only if it is
 * not there yet. The builders are always registered before the superclass install runs.
 */
package com.renretec.linkserver.plugin.context.datacenter;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.PropertiesResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.datacenter.dashboards.DatacenterDashboards;
import com.renretec.linkserver.plugin.context.datacenter.models.DatacenterModels;
import com.renretec.linkserver.plugin.context.datacenter.widgets.DatacenterWidgets;

import org.apache.log4j.Logger;

public class DatacenterContextPlugin extends AbstractContextPlugin implements ContextPlugin
{
    /**
     * Used both as the resource key for the localized plugin name and category, and as the name of
     * the shared group.
     */
    public static final String DATACENTER_MANAGEMENT = "datacenterManagement";
    public static final String DATACENTER_MANAGEMENT_DEVICE = "dataCenterManagementDevice";
    public static final String VIRTUAL_DEVICE_PLUGIN = "com.renretec.linkserver.plugin.device.virtual";
    
    public static final int DEMO_DEVICES_NUMBER = 2;
    
    private static final String LOG = "ag.context.datacenter";
    
    public static final Logger LOGGER = Logger.getLogger(LOG);
    
    /**
     * One shared Group instance: it is passed to every properties builder and its name is the
     * lookup key in getOrCreateDeviceGroup, so changing it moves all of them together.
     */
    private static final Group GROUP_DATACENTER_MANAGEMENT = new Group(DATACENTER_MANAGEMENT, "Data Center Management", true);
    
    /**
     * The superclass receives the localized text for DATACENTER_MANAGEMENT, the same string later
     * used as the resource category.
     */
    public DatacenterContextPlugin()
    {
        super(Lres.get().getString(DATACENTER_MANAGEMENT));
    }
    
    @Override
    public void install(ContextManager cm) throws ContextException, PluginException
    {
        // Runs first so that every builder is already in the RepositoryManager by the time the
        // inherited install starts.
        createResourceBuilders();
        
        super.install(cm);
    }
    
    /**
     * Adds builders in a fixed order: widgets, dashboards, models, then devices. The first three
     * share one localized category and take their type label from Cres.
     */
    private void createResourceBuilders()
    {
        RepositoryManager rm = RepositoryManager.get();
        
        String category = Lres.get().getString(DATACENTER_MANAGEMENT);
        
        // Each path helper is called with "%" instead of a concrete argument, giving the pattern
        // string the builders are registered under.
        createWidgets(rm, ContextUtils.widgetsContextPath("%"), Cres.get().getString("widget"), category);
        createDashboards(rm, ContextUtils.dashboardsContextPath("%"), Cres.get().getString("dashboard"), category);
        createModels(rm, ContextUtils.modelsContextPath("%"), Cres.get().getString("model"), category);
        // Devices take no shared arguments; their builders fix their own path, type and the
        // literal category "Data Center Management".
        createDevices(rm);
    }
    
    /**
     * Returns an anonymous builder whose build creates the first virtual device. The username
     * argument is not used: the device and its group are always created for "admin".
     */
    private DefaultResourceBuilder virtualDevice1Builder()
    {
        String devicesPattern = ContextUtils.devicesContextPath("%");
        return new DefaultResourceBuilder(1,
                devicesPattern,
                "dataCenterManagementDevice1",
                Cres.get().getString("device"),
                "Data Center Management",
                "Data Center Management Device 1",
                true)
                {
                    @Override
                    public void build(String username) throws ContextException
                    {
                        // Creates the device through the server's device manager with owner
                        // "admin", the device name and description, and the virtual device plugin
                        // id as a literal string.
                        final DefaultDeviceContext datacenterManagementDevice = Server.getDeviceManager().create("admin", "dataCenterManagementDevice1", "Data Center Management Device 1", "com.renretec.linkserver.plugin.device.virtual");
                        final DefaultGroupContext deviceGroup = getOrCreateDeviceGroup("admin");
                        // The membership is recorded by the device's path, so the group holds a
                        // reference to the device rather than the device object itself.
                        GroupManager.get().addMember(deviceGroup, datacenterManagementDevice.getPath());
                    }
                };
    }
    
    /**
     * Mirror of virtualDevice1Builder with index 2 in the name and description. Any change to one
     * device builder needs the same change here.
     */
    private DefaultResourceBuilder virtualDevice2Builder()
    {
        String devicesPattern = ContextUtils.devicesContextPath("%");
        return new DefaultResourceBuilder(1,
                devicesPattern,
                "dataCenterManagementDevice2",
                Cres.get().getString("device"),
                "Data Center Management",
                "Data Center Management Device 2",
                true)
                {
                    @Override
                    public void build(String username) throws ContextException
                    {
                        // Same call as for device 1; only the name and description differ.
                        final DefaultDeviceContext datacenterManagementDevice = Server.getDeviceManager().create("admin", "dataCenterManagementDevice2", "Data Center Management Device 2", "com.renretec.linkserver.plugin.device.virtual");
                        final DefaultGroupContext deviceGroup = getOrCreateDeviceGroup("admin");
                        GroupManager.get().addMember(deviceGroup, datacenterManagementDevice.getPath());
                    }
                };
    }
    
    /**
     * Looks up the group named after GROUP_DATACENTER_MANAGEMENT under the user's device-groups
     * context and creates it when absent. Because the lookup runs first, both device builders end
     * up in one group: for example, building device 1 creates the group, and building device 2
     * then finds it and reuses it.
     */
    private DefaultGroupContext getOrCreateDeviceGroup(String username) throws ContextException
    {
        final GroupManager groupManager = GroupManager.get();
        // The context at the device-groups path is fetched with the server caller controller and
        // cast to GroupsContext. A context of another type would throw ClassCastException.
        final GroupsContext deviceGroups = (GroupsContext) Server.getContextManager().get(ContextUtils.deviceGroupsContextPath(username), Server.getCallerController());
        DefaultGroupContext datacenterGroup = groupManager.getGroupContext(deviceGroups, GROUP_DATACENTER_MANAGEMENT.getName());
        // A null result means no group with that name exists yet under this user's device groups.
        if (datacenterGroup == null){
             datacenterGroup = groupManager.create(deviceGroups, GROUP_DATACENTER_MANAGEMENT);
        }
        return datacenterGroup;
    }
    
    /**
     * Registers a single model builder. It is not marked with the flag that is passed as false
     * here, and it is tied to the models package through DatacenterModels.class.
     */
    private void createModels(RepositoryManager rm, String contextPath, String type, String category)
    {
        rm.add(new PropertiesResourceBuilder(1,
                contextPath,
                "dataCenterManagementDemo",
                type,
                category,
                "Data Center Management Demo",
                GROUP_DATACENTER_MANAGEMENT,
                false,
                DatacenterModels.class));
    }
    
    /**
     * Only registers the device builders. No device exists until each builder's build method is
     * called.
     */
    private void createDevices(RepositoryManager rm)
    {
        rm.add(virtualDevice1Builder());
        rm.add(virtualDevice2Builder());
    }
    
    /**
     * Uses the same name, "dataCenterManagementDemo", as the model builder. The two are told apart
     * by their context path pattern and type.
     */
    private void createDashboards(RepositoryManager rm, String contextPath, String type, String category)
    {
        rm.add(new PropertiesResourceBuilder(1,
                contextPath,
                "dataCenterManagementDemo",
                type,
                category,
                "Data Center Management Demo",
                GROUP_DATACENTER_MANAGEMENT,
                false,
                DatacenterDashboards.class));
    }
    
    /**
     * Every widget builder shares the same path pattern, type, category, group, false flag and
     * DatacenterWidgets.class. Only the name and description change from one call to the next.
     */
    private void createWidgets(RepositoryManager rm, String contextPath, String type, String category)
    {
        rm.add(new PropertiesResourceBuilder(1,
                contextPath,
                "dataCenteLastDayEnergyUtilization",
                type,
                category,
                "Data Cente Last Day Energy Utilization",
                GROUP_DATACENTER_MANAGEMENT,
                false,
                DatacenterWidgets.class));
        
        rm.add(new PropertiesResourceBuilder(1,
                contextPath,
                "dataCenter3Levels",
                type,
                category,
                "Data Center 3-level",
                GROUP_DATACENTER_MANAGEMENT,
                false,
                DatacenterWidgets.class));
        
        rm.add(new PropertiesResourceBuilder(1,
                contextPath,
                "dataCenterBottomTemperature",
                type,
                category,
                "Data Center Bottom Temperature",
                GROUP_DATACENTER_MANAGEMENT,
                false,
                DatacenterWidgets.class));
        
        rm.add(new PropertiesResourceBuilder(1,
                contextPath,
                "dataCenterBottomHumidity",
                type,
                category,
                "Data Center Bottom Humidity",
                GROUP_DATACENTER_MANAGEMENT,
                false,
                DatacenterWidgets.class));
        
        rm.add(new PropertiesResourceBuilder(1,
                contextPath,
                "dataCenterDemoRack",
                type,
                category,
                "Data Center DemoRack",
                GROUP_DATACENTER_MANAGEMENT,
                false,
                DatacenterWidgets.class));
        
        rm.add(new PropertiesResourceBuilder(1,
                contextPath,
                "dataCenterEventsLog",
                type,
                category,
                "Data Center EventsLog",
                GROUP_DATACENTER_MANAGEMENT,
                false,
                DatacenterWidgets.class));
        
        rm.add(new PropertiesResourceBuilder(1,
                contextPath,
                "dataCenterGeneralPlan",
                type,
                category,
                "Data Center General Plan",
                GROUP_DATACENTER_MANAGEMENT,
                false,
                DatacenterWidgets.class));
        
        rm.add(new PropertiesResourceBuilder(1,
                contextPath,
                "dataCenterHumidity",
                type,
                category,
                "Data Center Humidity",
                GROUP_DATACENTER_MANAGEMENT,
                false,
                DatacenterWidgets.class));
        
        rm.add(new PropertiesResourceBuilder(1,
                contextPath,
                "dataCenterMiddleHumidity",
                type,
                category,
                "Data Center Middle Humidity",
                GROUP_DATACENTER_MANAGEMENT,
                false,
                DatacenterWidgets.class));
        
        rm.add(new PropertiesResourceBuilder(1,
                contextPath,
                "dataCenterMiddleTemperature",
                type,
                category,
                "Data Center Middle Temperature",
                GROUP_DATACENTER_MANAGEMENT,
                false,
                DatacenterWidgets.class));
        
        rm.add(new PropertiesResourceBuilder(1,
                contextPath,
                "dataCenterNavigationBar",
                type,
                category,
                "Data Center Navigation Bar",
                GROUP_DATACENTER_MANAGEMENT,
                false,
                DatacenterWidgets.class));
        
        rm.add(new PropertiesResourceBuilder(1,
                contextPath,
                "dataCenterNetworkMap",
                type,
                category,
                "Data Center Network Map",
                GROUP_DATACENTER_MANAGEMENT,
                false,
                DatacenterWidgets.class));
        
        rm.add(new PropertiesResourceBuilder(1,
                contextPath,
                "dataCenterPUE",
                type,
                category,
                "Data Center PUE",
                GROUP_DATACENTER_MANAGEMENT,
                false,
                DatacenterWidgets.class));
        
        rm.add(new PropertiesResourceBuilder(1,
                contextPath,
                "dataCenterTemperature",
                type,
                category,
                "Data Center Temperature",
                GROUP_DATACENTER_MANAGEMENT,
                false,
                DatacenterWidgets.class));
        
        rm.add(new PropertiesResourceBuilder(1,
                contextPath,
                "dataCenterTopHumidity",
                type,
                category,
                "Data Center Top Humidity",
                GROUP_DATACENTER_MANAGEMENT,
                false,
                DatacenterWidgets.class));
        
        rm.add(new PropertiesResourceBuilder(1,
                contextPath,
                "dataCenterTopTemperature",
                type,
                category,
                "Data Center Top Temperature",
                GROUP_DATACENTER_MANAGEMENT,
                false,
                DatacenterWidgets.class));
        
        // Last widget in the list. A new widget is added by repeating this call with a new name
        // and description and keeping the shared arguments.
        rm.add(new PropertiesResourceBuilder(1,
                contextPath,
                "dataCenterUnit",
                type,
                category,
                "Data Center Unit",
                GROUP_DATACENTER_MANAGEMENT,
                false,
                DatacenterWidgets.class));
    }
}
