/*
 * Adds a "printerStates" table variable to a device context once the device exposes a
 * "prtGeneralTable" variable, and registers a widget and a script as repository resources.
 * configureOrSubscribe tries the configuration at once; if that fails, it listens for
 * "variableAdded" events and retries on each one until it succeeds, then removes the listener. The
 * table format takes its selection values from the device's own hrDeviceTable and hrPrinterTable
 * variables, and the default value is a fixed set of rows. Each row maps a device status, a
 * printer status and a detected error state to a localized state name. getStates later reads the
 * distinct state names back from that variable.
 */
package com.renretec.linkserver.plugin.context.netmanagement.printers;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.util.ResourceAccessor;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.scripts.ScriptManager;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The Class PrinterMonitoring contains all the objects (variables, scripts, lres, cres, etc.), required for printer
 * monitoring.
 */
public class PrinterMonitoring {

  /**
   * Name of the variable this class creates; isPrinterMonitoringConfigured treats a definition
   * under this name as the sign that configuration is done.
   */
  public static final String V_PRINTER_STATES = "printerStates";

  /**
   * Field names of the printerStates table; the status fields' formats are also looked up by these
   * names in the device's hrDeviceTable and hrPrinterTable.
   */
  public static final String F_PRINTER_DETECTED_ERROR_STATE = "hrPrinterDetectedErrorState";
  public static final String F_PRINTER_STATUS = "hrPrinterStatus";
  public static final String F_DEVICE_STATUS = "hrDeviceStatus";

  public static final String F_PRINTER_STATE = "printerState";

  /**
   * Name of the script resource; the ".txt" file name below is loaded relative to the builder's
   * class.
   */
  public static final String SCRIPT_PRINTER_STATE = "printerState";
  public static final String PRINTER_STATE_SCRIPT_NAME = SCRIPT_PRINTER_STATE + ".txt";

  /**
   * Name of the widget resource; its XML template is loaded the same way as the script.
   */
  public static final String WIDGET = "printerInfo";
  private static final String WIDGET_TEMPLATE_NAME = WIDGET + ".xml";

  /**
   * After this returns, either the variable exists or a listener is attached that will keep
   * retrying; a ContextException here comes only from the listener calls.
   */
  public static void configureOrSubscribe(final DefaultDeviceContext aDeviceContext, final CallerController aCallerController) throws ContextException {

    if (!configurePrinterMonitoringIfPossible(aDeviceContext, aCallerController)) {
      // The listener retries on every added variable, because the tables this configuration needs
      // may arrive one at a time and in any order.
      aDeviceContext.addEventListener("variableAdded", new ServerEventListener() {
        @Override
        public void handle(Event event) throws EventHandlingException {
          // "this" is the anonymous listener itself, so exactly the registered instance is
          // removed; a later attempt that finds the variable already defined also returns true and
          // removes it.
          if (configurePrinterMonitoringIfPossible(aDeviceContext, aCallerController))
            aDeviceContext.removeEventListener("variableAdded", this);
        }
      });
    }

  }

  /**
   * Returns true if the variable already existed or was just created, and false otherwise;
   * ContextExceptions are swallowed so that the caller can simply retry later.
   */
  private static boolean configurePrinterMonitoringIfPossible(DefaultDeviceContext aDeviceContext, CallerController aCallerController) {

    // Makes repeated calls idempotent, so a second definition is never added.
    if (isPrinterMonitoringConfigured(aDeviceContext)) return true;

    // Check that iso.org.dod.internet.mgmt.mib-2.printmib.prtGeneral.prtGeneralTable variable exists.
    try {
      // A null result means the device has no printer MIB general table yet, so printer monitoring
      // is not possible now.
      if (aDeviceContext.getVariable("prtGeneralTable", aCallerController) == null) {
        return false;
      }
    } catch (ContextException ex) {
      return false;
    }

    // Creation can still fail if hrDeviceTable or hrPrinterTable is missing or lacks its status
    // field format; returning false lets the listener retry when those appear.
    try {
      createPrinterStates(aDeviceContext, aCallerController);
      return true;
    } catch (ContextException ex) {
      return false;
    }

  }

  private static void createPrinterStates(DefaultDeviceContext aDeviceContext, CallerController aCallerController) throws ContextException {
    // The format is built from the device's own tables, so the status selection values shown are
    // the ones the device defines.
    VariableDefinition vd = new VariableDefinition(V_PRINTER_STATES, getPrinterStatesFormat(aDeviceContext, aCallerController), true, true, Lres.get().getString("printerStates"), "access");
    // The default value builds its format again, which reads both device tables a second time.
    vd.setDefaultValue(getPrinterStates(aDeviceContext, aCallerController));

    // Once the definition is added, isPrinterMonitoringConfigured returns true for this context.
    aDeviceContext.addVariableDefinition(vd);
  }

  /**
   * Registers two builders with the repository, each built from the context path pattern formed
   * with "%"; their build methods create the widget or the script for the given username.
   */
  public static void createResources() throws PluginException, ContextException, IOException {

    String pattern = ContextUtils.widgetsContextPath("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, WIDGET, Cres.get().getString("widget"),
                                                           Cres.get().getString("rcNM"),
                                                           Lres.get().getString("printerInfo"), false) {
      public void build(String username) throws ContextException {

        // Name and description are those passed to the builder constructor: WIDGET and the
        // localized "printerInfo" text.
        Widget printerInfo = new Widget(getName(), getDescription());
        // Any import failure, including a missing template resource, is rethrown as a
        // ContextException to fit build's signature.
        try {
          printerInfo.setTemplate(
              WidgetExport.importWidget(getClass().getResourceAsStream(WIDGET_TEMPLATE_NAME)));
        } catch (Exception ex) {
          throw new ContextException(ex);
        }
        printerInfo.setResourceBundle(ResourceAccessor.getBundleName(Lres.class));
        // Produces hasVariable({.:}, "hrDeviceTable") && hasVariable({.:}, "prtGeneralTable"),
        // tying the widget's validity to both tables this class depends on.
        StringBuilder validityExpression = new StringBuilder();
        validityExpression.append("hasVariable({.:}, \"").append("hrDeviceTable").append("\")");
        validityExpression.append(" && ");
        validityExpression.append("hasVariable({.:}, \"").append("prtGeneralTable").append("\")");
        printerInfo.setValidityExpression(validityExpression.toString());
        // Attaches a validity listener for the "synchronized" event on device context paths
        // matched by the "*" wildcards.
        printerInfo.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "synchronized"));

        WidgetManager.get().create(username, printerInfo);
      }

    });

    pattern = ContextUtils.scriptsContextPath("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, SCRIPT_PRINTER_STATE, Cres.get().getString("widget"),
                                                           Cres.get().getString("rcNM"),
                                                           Lres.get().getString("printerStateScript"), true) {
      public void build(String username) throws ContextException {

        try {

          // The whole script text is read from the classpath resource and stored under the
          // builder's name and description.
          ScriptManager.get().create(username, getName(), getDescription(), StringUtils.streamToString(getClass().getResourceAsStream(PRINTER_STATE_SCRIPT_NAME)));
        } catch (IOException ex) {
          // Keeps the IOException's message and cause inside the ContextException.
          throw new ContextException(ex.getMessage(), ex);
        }

      }

    });
  }

  /**
   * Takes the selection map from the hrDeviceStatus field format of the device's hrDeviceTable,
   * and throws a localized ContextException if the variable or that field format is missing.
   */
  static private Map<Integer, String> getDeviceStatusSelectionValues(DefaultDeviceContext deviceContext, CallerController callerController) throws ContextException {
    DataTable variable = deviceContext.getVariable("hrDeviceTable", callerController);
    if (variable == null) {
      throw new ContextException(MessageFormat.format(Lres.get().getString("variableIsNull"), "hrDeviceTable"));
    }
    FieldFormat vf = variable.getFormat(PrinterMonitoring.F_DEVICE_STATUS);
    if (vf == null) {
      throw new ContextException(MessageFormat.format(Lres.get().getString("formatIsNull"), "hrDeviceTable"));
    }
    return vf.getSelectionValues();
  }

  /**
   * Each row fills the four fields in the order getPrinterStatesFormat defines them: device
   * status, printer status, detected error state string and localized state name; for example, the
   * first row (2, 3, "00:00") is labeled normal.
   */
  static private DataTable getPrinterStates(DefaultDeviceContext deviceContext, CallerController callerController) throws ContextException {
    DataTable dt = new DataTable(getPrinterStatesFormat(deviceContext, callerController));

    // hrDeviceStatus: 2 - running, hrPrinterStatus: 3 - idle
    dt.addRecord().addInt(2).addInt(3).addString("00:00").addString(Lres.get().getString("normal"));
    // 2 - running, 4 - printing
    dt.addRecord().addInt(2).addInt(4).addString("00:00").addString(Lres.get().getString("printing"));
    // 5 - down, 1 - other
    dt.addRecord().addInt(5).addInt(1).addString("02:00").addString(Lres.get().getString("offline"));
    // 2 - running, 1 - other
    dt.addRecord().addInt(2).addInt(1).addString("00:00").addString(Lres.get().getString("standby"));
    // 5 - down, 5 - warmup
    dt.addRecord().addInt(5).addInt(5).addString("02:00").addString(Lres.get().getString("initialPowerUp"));
    // 2 - running, 5 - warmup
    dt.addRecord().addInt(2).addInt(5).addString("00:00").addString(Lres.get().getString("warmingUp"));

    // hrDeviceStatus: 5 - down, hrPrinterStatus: 1 - other
    dt.addRecord().addInt(5).addInt(1).addString("04:00").addString(Lres.get().getString("jam"));
    // Several rows share the same status pair (5, 1) and differ only in the error state string, so
    // that string alone separates jam, cover open and the other states.
    dt.addRecord().addInt(5).addInt(1).addString("08:00").addString(Lres.get().getString("coverOpen"));

    // 5 - down, 1 - other
    dt.addRecord().addInt(5).addInt(1).addString("00:80").addString(Lres.get().getString("criticalInputTrayMissing"));
    // The error state is given as a string, so the format adds no check of its content.
    dt.addRecord().addInt(5).addInt(5).addString("00:04").addString(Lres.get().getString("criticalInputTrayEmpty"));
    dt.addRecord().addInt(5).addInt(1).addString("00:40").addString(Lres.get().getString("criticalOutputTrayMissing"));
    dt.addRecord().addInt(5).addInt(1).addString("00:08").addString(Lres.get().getString("criticalOutputTrayFull"));
    dt.addRecord().addInt(5).addInt(1).addString("00:20").addString(Lres.get().getString("criticalMarkerSupplyMissing"));
    dt.addRecord().addInt(5).addInt(1).addString("10:00").addString(Lres.get().getString("criticalMarkerSupplyEmpty"));

    // 3 - warning, hrPrinterStatus: (3 - idle, 4 - printing, 5 - warmup)
    dt.addRecord().addInt(3).addInt(3).addString("80:00").addString(Lres.get().getString("inputTrayLow"));
    // Warning states are repeated once for each printer status 3, 4 and 5, so a name such as
    // inputTrayLow appears in three rows.
    dt.addRecord().addInt(3).addInt(4).addString("80:00").addString(Lres.get().getString("inputTrayLow"));
    dt.addRecord().addInt(3).addInt(5).addString("80:00").addString(Lres.get().getString("inputTrayLow"));
    dt.addRecord().addInt(3).addInt(3).addString("00:10").addString(Lres.get().getString("outputTrayAlmostFull"));
    dt.addRecord().addInt(3).addInt(4).addString("00:10").addString(Lres.get().getString("outputTrayAlmostFull"));
    dt.addRecord().addInt(3).addInt(5).addString("00:10").addString(Lres.get().getString("outputTrayAlmostFull"));
    dt.addRecord().addInt(3).addInt(3).addString("20:00").addString(Lres.get().getString("markerSupplyAlmostEmpty"));
    dt.addRecord().addInt(3).addInt(4).addString("20:00").addString(Lres.get().getString("markerSupplyAlmostEmpty"));
    dt.addRecord().addInt(3).addInt(5).addString("20:00").addString(Lres.get().getString("markerSupplyAlmostEmpty"));
    dt.addRecord().addInt(3).addInt(3).addString("00:80").addString(Lres.get().getString("inputTrayMissing"));
    dt.addRecord().addInt(3).addInt(4).addString("00:80").addString(Lres.get().getString("inputTrayMissing"));
    dt.addRecord().addInt(3).addInt(5).addString("00:80").addString(Lres.get().getString("inputTrayMissing"));
    dt.addRecord().addInt(3).addInt(3).addString("00:04").addString(Lres.get().getString("inputTrayEmpty"));
    dt.addRecord().addInt(3).addInt(4).addString("00:04").addString(Lres.get().getString("inputTrayEmpty"));
    dt.addRecord().addInt(3).addInt(5).addString("00:04").addString(Lres.get().getString("inputTrayEmpty"));
    dt.addRecord().addInt(3).addInt(3).addString("00:40").addString(Lres.get().getString("outputTrayMissing"));
    dt.addRecord().addInt(3).addInt(4).addString("00:40").addString(Lres.get().getString("outputTrayMissing"));
    dt.addRecord().addInt(3).addInt(5).addString("00:40").addString(Lres.get().getString("outputTrayMissing"));
    dt.addRecord().addInt(3).addInt(3).addString("00:08").addString(Lres.get().getString("outputTrayFull"));
    dt.addRecord().addInt(3).addInt(4).addString("00:08").addString(Lres.get().getString("outputTrayFull"));
    dt.addRecord().addInt(3).addInt(5).addString("00:08").addString(Lres.get().getString("outputTrayFull"));
    // The returned table contains only these fixed rows; the status values are not checked against
    // the device's selection maps.
    return dt;
  }

  /**
   * The addInt and addString calls in getPrinterStates depend on this field order, so reordering
   * fields here would misalign every default row.
   */
  static private TableFormat getPrinterStatesFormat(DefaultDeviceContext deviceContext, CallerController callerController) throws ContextException {
    TableFormat rf = new TableFormat();

    FieldFormat deviceStatusFF = FieldFormat.create(PrinterMonitoring.F_DEVICE_STATUS, FieldFormat.INTEGER_FIELD, Lres.get().getString("hrDeviceStatus"));
    // Throws if hrDeviceTable or its status format is missing, and the exception reaches
    // createPrinterStates.
    deviceStatusFF.setSelectionValues(getDeviceStatusSelectionValues(deviceContext, callerController));
    rf.addField(deviceStatusFF);

    FieldFormat printerStatusFF = FieldFormat.create(PrinterMonitoring.F_PRINTER_STATUS, FieldFormat.INTEGER_FIELD, Lres.get().getString("hrPrinterStatus"));
    printerStatusFF.setSelectionValues(getPrinterStatusSelectionValues(deviceContext, callerController));
    rf.addField(printerStatusFF);

    // The detected error state is a string field, while both status fields are integer fields with
    // selection values.
    rf.addField(FieldFormat.create(PrinterMonitoring.F_PRINTER_DETECTED_ERROR_STATE, FieldFormat.STRING_FIELD, Lres.get().getString("hrPrinterDetectedErrorState")));
    rf.addField(FieldFormat.create(PrinterMonitoring.F_PRINTER_STATE, FieldFormat.STRING_FIELD, Lres.get().getString("printerState")));
    return rf;
  }

  /**
   * Does the same as getDeviceStatusSelectionValues, but for the hrPrinterStatus field of
   * hrPrinterTable.
   */
  static private Map<Integer, String> getPrinterStatusSelectionValues(DefaultDeviceContext deviceContext, CallerController callerController) throws ContextException {
    DataTable variable = deviceContext.getVariable("hrPrinterTable", callerController);
    if (variable == null) {
      throw new ContextException(MessageFormat.format(Lres.get().getString("variableIsNull"), "hrPrinterTable"));
    }
    FieldFormat vf = variable.getFormat(PrinterMonitoring.F_PRINTER_STATUS);
    if (vf == null) {
      throw new ContextException(MessageFormat.format(Lres.get().getString("formatIsNull"), "hrPrinterTable"));
    }
    return vf.getSelectionValues();
  }

  /**
   * Expects the printerStates variable to exist already; a HashSet collapses repeated names, so
   * the three inputTrayLow rows yield one entry.
   */
  static public Set<String> getStates(DeviceContext aDeviceContext, CallerController aCallerController) throws ContextException {
    Set<String> states = new HashSet<String>();
    for (DataRecord each : aDeviceContext.getVariable(PrinterMonitoring.V_PRINTER_STATES, aCallerController).getRecords()) {
      states.add(each.getString(PrinterMonitoring.F_PRINTER_STATE));
    }
    return states;
  }

  /**
   * Checks only for the definition, not its value, so a configured variable with an edited value
   * still counts as configured.
   */
  private static boolean isPrinterMonitoringConfigured(final DefaultDeviceContext aDeviceContext) {
    return aDeviceContext.getVariableDefinition(V_PRINTER_STATES) != null;
  }

}
