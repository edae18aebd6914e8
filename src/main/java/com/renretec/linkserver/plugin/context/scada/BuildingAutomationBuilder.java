/*
 * Sets up a building-automation demo for one user: four virtual devices in a device group, a
 * model, an alert and three widgets. The build method runs the steps in a fixed order: devices,
 * then model, alert and widgets. The model's variables and bindings and the widget templates are
 * read from XML resources stored next to ResourceClass. Each model, alert and widget context is
 * also placed in the shared static BA_GROUP, which is the same Group used to find or create the
 * device group.
 */
package com.renretec.linkserver.plugin.context.scada;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.encoding.XMLEncodingHelper;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.alerts.Alert;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.linkserver.plugin.context.alerts.AlertManager;
import com.renretec.linkserver.plugin.context.alerts.VariableTrigger;
import com.renretec.linkserver.plugin.context.models.Model;
import com.renretec.linkserver.plugin.context.models.ModelContext;
import com.renretec.linkserver.plugin.context.models.ModelManager;
import com.renretec.linkserver.plugin.context.scada.resource.ResourceClass;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class BuildingAutomationBuilder extends DefaultResourceBuilder {
    
    public static final String BUILDING_AUTOMATION_WIDGET = "buildingAutomation";
    
    public static final String BUILDING_AUTOMATION_UNIT_WIDGET = "buildingAutomationUnit";
    
    public static final String BUILDING_AUTOMATION_UNIT_CHART_WIDGET = "buildingAutomationUnitChart";
    
    public static final String MAIN_WIDGET_XML = "ba_main_widget.xml";
    
    public static final String UNIT_WIDGET_XML = "ba_unit_widget.xml";
    
    public static final String UNIT_CHART_WIDGET_XML = "ba_unit_chart_widget.xml";
    
    public static final String BUILDING_AUTOMATION_DEVICE = "buildingAutomationDevice";
    
    public static final String MODEL_VARIABLES_XML = "ba_model_variables.xml";
    
    public static final int DEMO_DEVICES_NUMBER = 4;
    
    public static final String BUILDING_AUTOMATION_GROUP_NAME = "buildingAutomationDemo";
    
    /**
     * One shared Group instance, named buildingAutomationDemo. getOrCreateDeviceGroup uses it to
     * find or create the device group, and every ScadaContextPlugin.addToGroup call here uses it
     * too.
     */
    public static final Group BA_GROUP = new Group(BUILDING_AUTOMATION_GROUP_NAME, Lres.get().getString
            (BUILDING_AUTOMATION_GROUP_NAME), true);
    
    public BuildingAutomationBuilder() {
        // The builder is registered under the widgets context path built from the "%" mask, with
        // the main widget's name. buildWidgets later reads this name and description back through
        // getName() and getDescription() for the first widget.
        super(1, ContextUtils.widgetsContextPath("%"), BUILDING_AUTOMATION_WIDGET, Cres.get().getString
                ("widget"), Lres.get().getString("buildingAutomation"), Lres.get().getString(BUILDING_AUTOMATION_GROUP_NAME), true);
        
    }
    
    /**
     * Nothing is rolled back, so if a later step throws, the resources already created by earlier
     * steps stay in place. An IOException from reading a resource is rethrown as a
     * ContextException with the same message.
     */
    public void build(String username) throws ContextException {
        try {
            buildDevices(username);
            buildModel(username);
            buildAlert(username);
            buildWidgets(username);
        } catch (IOException ex) {
            throw new ContextException(ex.getMessage(), ex);
        }
    }
    
    private void buildAlert(String username) throws ContextException {
        AlertManager alertManager = AlertManager.get();
        Alert alert = new Alert(BUILDING_AUTOMATION_WIDGET, Lres.get().getString(BUILDING_AUTOMATION_GROUP_NAME));
        alert.setMessage("\"" + Lres.get().getString("ventilationIsOn") + "\"");
        AlertContext alertContext = alertManager.create(username, alert);
        // The trigger mask is the user's device-groups path plus the group name and ".*", which
        // matches every member of the device group that buildDevices fills. It watches the
        // "ventilation" variable and evaluates the expression "{ventilation}".
        VariableTrigger trigger = new VariableTrigger(ContextUtils.deviceGroupsContextPath(username) + "." + BUILDING_AUTOMATION_GROUP_NAME + ".*", "ventilation", "{ventilation}");
        trigger.setPeriod(2000L);
        alertManager.addVariableTrigger(alertContext, trigger);
        // Switches off the notifyOwner field of the alert's notifications variable, acting as the
        // server caller controller.
        alertContext.setVariableField("notifications", "notifyOwner", false, Server.getCallerController());
        ScadaContextPlugin.addToGroup(alertManager.getAlertsContext(username), alertContext, BA_GROUP);
    }
    
    private void buildModel(String username) throws ContextException, IOException {
        try {
            ModelManager modelManager = ModelManager.get();
            Model model = new Model(BUILDING_AUTOMATION_WIDGET, Lres.get().getString(BUILDING_AUTOMATION_GROUP_NAME));
            // The model is relative, and its validity expression limits it to contexts of type
            // 'device.virtual'. buildDevices creates its devices with the virtual device driver.
            model.setType(Model.TYPE_RELATIVE);
            model.setValidityExpression("{.:#type} == 'device.virtual'");
            ModelContext modelContext = modelManager.create(username, model);
            // Both tables are decoded from XML against the formats that ModelContext declares for
            // those variables. A parser configuration error or a SAX error is rethrown as a
            // ContextException.
            DataTable modelVariables = XMLEncodingHelper.decodeFromXML(ResourceClass.class.getResourceAsStream(MODEL_VARIABLES_XML), ModelContext.VFT_MODEL_VARIABLES);
            modelContext.setVariable("modelVariables", Server.getCallerController(), modelVariables);
            DataTable modelBindings = XMLEncodingHelper.decodeFromXML(ResourceClass.class.getResourceAsStream("ba_model_bindings.xml"), ModelContext.VFT_BINDINGS);
            modelContext.setVariable("bindings", Server.getCallerController(), modelBindings);
            ScadaContextPlugin.addToGroup(modelManager.getModelsContext(username), modelContext, BA_GROUP);
        } catch (ParserConfigurationException | SAXException e) {
            throw new ContextException(e.getMessage(), e);
        }
    }
    
    private void buildDevices(String username) throws ContextException {
        // The bounds are inclusive, so with DEMO_DEVICES_NUMBER = 4 this creates
        // buildingAutomationDevice1 through buildingAutomationDevice4. Their descriptions are the
        // localized device name plus " 1" through " 4".
        for (int i = 1; i <= DEMO_DEVICES_NUMBER; i++) {
            String number = String.valueOf(i);
            DefaultDeviceContext buildingAutomationDevice = Server.getDeviceManager().create(username, BUILDING_AUTOMATION_DEVICE + number,
                    Lres.get().getString(BUILDING_AUTOMATION_DEVICE) + " " + number, "com.renretec.linkserver.plugin.device.virtual");
            // This runs on every pass. The first pass creates the group if it does not exist yet,
            // and later passes find it by name and add the next device to it.
            DefaultGroupContext deviceGroup = getOrCreateDeviceGroup(username);
            GroupManager.get().addMember(deviceGroup, buildingAutomationDevice.getPath());
        }
    }
    
    /**
     * Looks up the group by BA_GROUP's name inside the user's device-groups context and creates it
     * from BA_GROUP only when the lookup returns null, so repeated calls return the same group.
     * The cast assumes that the device-groups path resolves to a GroupsContext.
     */
    private DefaultGroupContext getOrCreateDeviceGroup(String username) throws ContextException {
        GroupManager groupManager = GroupManager.get();
        GroupsContext deviceGroups = (GroupsContext) Server.getContextManager().get(ContextUtils.deviceGroupsContextPath(username),
                Server.getCallerController());
        DefaultGroupContext baGroup = groupManager.getGroupContext(deviceGroups , BA_GROUP.getName());
        if (baGroup == null) {
            baGroup = groupManager.create(deviceGroups, BA_GROUP);
        }
        return baGroup;
    }
    
    /**
     * A single Widget object is changed and passed to create three times. Whatever is set before a
     * create call stays on the object for the next one. So the chart widget keeps the relative
     * type, validity expression, validity listener and default context that were set for the unit
     * widget, and only its name, description and template change.
     */
    private void buildWidgets(String username) throws IOException, ContextException {
        Widget widget = new Widget(getName(), getDescription());
        widget.setTemplate(new String(Util.readStream(ResourceClass.class.getResourceAsStream(MAIN_WIDGET_XML))));
        widget.setType(Widget.TYPE_ABSOLUTE);
        WidgetContext widgetContext = WidgetManager.get().create(username, widget);
        ScadaContextPlugin.addToGroup(WidgetManager.get().getWidgetsContext(username), widgetContext, BA_GROUP);
        
        // The mask is built from the parts users, *, devices, * and so covers the device contexts
        // of any user.
        String devicesMask = ContextUtils.createName(new String[]{"users", "*", "devices", "*"});
        widget.setType(Widget.TYPE_RELATIVE);
        widget.setValidityExpression("{.:#type} == 'device.virtual'");
        // Adds a validity listener for the infoChanged event on contexts that match the mask.
        widget.addValidityListener(new ValidityListenerInfo(devicesMask, "infoChanged"));
        // The default context is the first demo device, matching the name buildDevices gives when
        // i = 1.
        widget.setDefaultContext("users." + username + ".devices." + BUILDING_AUTOMATION_DEVICE + "1");
        
        widget.setName(BUILDING_AUTOMATION_UNIT_WIDGET);
        widget.setDescription(Lres.get().getString(BUILDING_AUTOMATION_UNIT_WIDGET));
        widget.setTemplate(new String(Util.readStream(ResourceClass.class.getResourceAsStream(UNIT_WIDGET_XML))));
        widgetContext = WidgetManager.get().create(username, widget);
        ScadaContextPlugin.addToGroup(WidgetManager.get().getWidgetsContext(username), widgetContext, BA_GROUP);
        
        widget.setName(BUILDING_AUTOMATION_UNIT_CHART_WIDGET);
        widget.setDescription(Lres.get().getString(BUILDING_AUTOMATION_UNIT_CHART_WIDGET));
        widget.setTemplate(new String(Util.readStream(ResourceClass.class.getResourceAsStream(UNIT_CHART_WIDGET_XML))));
        widgetContext = WidgetManager.get().create(username, widget);
        ScadaContextPlugin.addToGroup(WidgetManager.get().getWidgetsContext(username), widgetContext, BA_GROUP);
    }
}
