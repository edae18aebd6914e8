/*
 * Builds a relative dashboard for a single network device, valid only for contexts whose type
 * starts with the IP device type. The dashboard title is an expression that reads the current
 * context's description. Most elements carry their own validity expression, so they appear only
 * when the device has the variable they need. The elements are widgets, two anonymous
 * EditExpressionData subclasses (a device info script call and an availability table), and a
 * properties editor listing the result variables of registered service definitions.
 */
package com.renretec.linkserver.plugin.context.netmanagement.dashboard;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.command.EditProperties;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.plugin.context.dashboards.Dashboard;
import com.renretec.linkserver.plugin.context.dashboards.DashboardContext;
import com.renretec.linkserver.plugin.context.dashboards.DashboardElementBuilder;
import com.renretec.linkserver.plugin.context.dashboards.DashboardManager;
import com.renretec.linkserver.plugin.context.dashboards.DefaultDashboardElementBuilder;
import com.renretec.linkserver.plugin.context.dashboards.WidgetElementBuilder;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.device.ip.services.ServiceDefinitionRepository;

import java.awt.Dimension;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

public class NetworkDeviceDashboardBuilder extends DashboardBuilder {

  private static final String FIELD_AVAILABILITY = "availability";

  /**
   * Produces startsWith({.:#type}, "T"), where T is the type that ContextUtils constructs for
   * DeviceContext with the suffix ip; it is static, so the check can be built without an instance.
   */
  public static String createDeviceIpValidityExpression() {
    String type = ContextUtils.constructType(DeviceContext.class, "ip");
    String validityExpression = new StringBuilder("startsWith({.:#type}, \"").append(type).append("\")").toString();

    return validityExpression;
  }

  public NetworkDeviceDashboardBuilder() {
    super(ContextUtils.dashboardsContextName("%"), "networkDevice", Cres.get().getString("dashboard"), Lres.get().getString("networkDeviceOverview"));
  }

  @Override
  public void build(String username) throws ContextException {
    DashboardManager dhm = DashboardManager.get();
    Dashboard d = new Dashboard(getName(), getDescription());
    // The title, type and validity expression are all set on the dashboard before dhm.create
    // registers it for the user.
    d.setTitle("{.#description}");
    d.setType(Dashboard.TYPE_RELATIVE);

    String validityExpression = createDeviceIpValidityExpression();
    d.setValidityExpression(validityExpression);
    DashboardContext dc = dhm.create(username, d);

    DashboardElementBuilder b;

    b = new WidgetElementBuilder(Lres.get().getString("pingPacketLossRate"), "pingPacketLoss");
    // The widget is shown only when the current context has a 'ping' variable; the next two
    // widgets use the same check.
    b.setValidityExpression("hasVariable({.:}, 'ping')");
    dhm.addElement(dc, b.build(username, new WindowLocation(1, 0)));

    b = new WidgetElementBuilder(Lres.get().getString("pingTime"), "pingTime");
    b.setValidityExpression("hasVariable({.:}, 'ping')");
    dhm.addElement(dc, b.build(username, new WindowLocation(1, 0)));

    b = new WidgetElementBuilder(Lres.get().getString("chartDeviceAvailability"), "deviceAvailability");
    b.setValidityExpression("hasVariable({.:}, 'ping')");
    dhm.addElement(dc, b.build(username, new WindowLocation(1, 0)));

    b = new EditExpressionData(Lres.get().getString("deviceInfo"), "st_device") {

      @Override
      protected String constructExpression(String username) {
        // Yields '{' plus the user's deviceInfo script context name plus ':execute({.:})}', which
        // calls that user's deviceInfo script with the current context reference as its argument.
        return new StringBuilder("{").append(ContextUtils.scriptContextName(username, "deviceInfo")).append(":").append("execute").append("({.:})}").toString();
      }

    };
    // Both EditExpressionData elements get the same extra Dimension(500, 500) in their location.
    dhm.addElement(dc, b.build(username, new WindowLocation(1, 1, new Dimension(500, 500))));

    b = new EditExpressionData(Lres.get().getString("dataDeviceAvailability"), null) {

      @Override
      protected String constructExpression(String username) {
        // The returned text is subtable(addColumns(subtable({statistics$statistics}, 'period',
        // 'average'), '<availability> <F><D=label>', '{average} * 100'), 'period',
        // 'availability'), where MessageFormat fills the localized label with the localized
        // percent unit; an average of 0.97 therefore becomes 97 in the availability column.
        String sourceTable = "{statistics$statistics";
        String usefulTable = "subtable({statistics$statistics}, 'period', 'average')";

        // We add availability field formatter to the new table to format new field in a tableview
        String availabilityFieldFormat = "<" + FIELD_AVAILABILITY + "> <F><D=" + MessageFormat.format(Lres.get().getString("dataDeviceAvailabilityAvailabilityField"), Lres.get().getString("unitsPercents")) + ">";

        // We add new column to the table to calculate availability in %

        String extendedTable = "addColumns(subtable({statistics$statistics}, 'period', 'average'), '" + availabilityFieldFormat + "'" + ", '{" + "average" + "}" + " * 100" + "'" + ")";

        // Keep only the period and availability columns
        return new StringBuilder("subtable(").append(extendedTable).append(", ").append("'").append("period").append("'").append(", ").append("'").append(FIELD_AVAILABILITY).append("'").append(")").toString();
      }

    };
    dhm.addElement(dc, b.build(username, new WindowLocation(1, 1, new Dimension(500, 500))));

    b = new WidgetElementBuilder(Lres.get().getString("cpuLoad"), "cpuLoad");
    b.setValidityExpression("hasVariable({.:}, 'hrProcessorTable')");
    dhm.addElement(dc, b.build(username, new WindowLocation(0, 0)));

    b = new WidgetElementBuilder(Lres.get().getString("interfaceTraffic"), "interfaceTraffic");
    b.setValidityExpression("hasVariable({.:}, 'ifTable')");
    dhm.addElement(dc, b.build(username, new WindowLocation(2, 0)));

    // Gathers the result variable names of all registered service definitions, skipping those
    // whose name is null; if none qualify, the properties editor gets an empty list.
    List<String> properties = new LinkedList<String>();
    for (ServiceDefinition<Service> serviceDefinition : ServiceDefinitionRepository.getServiceDefinitions()) {
      String resultVariableName = serviceDefinition.getResultVariableName();
      if (resultVariableName != null) {
        properties.add(resultVariableName);
      }
    }
    // Passes '.' as the context, the same current-context reference the validity expressions use,
    // so the listed properties are read from the device itself.
    EditProperties viewProperties = new EditProperties(Lres.get().getString("services"), ".", properties);
    b = new DefaultDashboardElementBuilder(viewProperties);
    dhm.addElement(dc, b.build(username, new WindowLocation(2, 0)));

    b = new WidgetElementBuilder(Lres.get().getString("diskSpaceUsage"), "volumes");
    b.setValidityExpression("hasVariable({.:}, 'hrStorageTable')");
    dhm.addElement(dc, b.build(username, new WindowLocation(3, 0)));
  }

}
