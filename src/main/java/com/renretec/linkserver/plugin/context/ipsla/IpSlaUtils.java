/*
 * Static helpers for IP SLA tests on device contexts. They find admin-table rows by test number,
 * compare and convert field values, and build an IpSlaTest. They also build widget filter
 * expressions and LED panels with bindings, tune device sync periods, and read or write the
 * responder flag. makeTestWithVariables relies on getIndexRecordWithOperationNumber to turn a test
 * number into one row position that all five aspect objects share.
 * setSynchronisationOptionsForNecessaryTables scans every sibling test of a device to derive one
 * period, then applies it per table through setSynchronisationOptions.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WLedDisplay;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.linkserver.Server;

import java.awt.Color;
import java.awt.Font;
import java.text.MessageFormat;
import java.util.List;

public class IpSlaUtils {
  
  private static final Color LED_DOT_OFF_COLOR = new Color(15000804);
  private static final Color LED_FOREGROUND = new Color(27046);
  private static final Color LED_BACKGROUND = new Color(15790320);

  /**
   * Sync periods below are in milliseconds; MIN_FREQUENCY is the floor for derived periods,
   * NORMAL_FREQUENCY is applied to tables with no matching test, and DIVIDER_FREQUENCY divides a
   * test period so a table syncs that many times per test cycle.
   */
  public static final long MIN_FREQUENCY = 5000L;
  public static final long NORMAL_FREQUENCY = 60000L;
  public static final long DIVIDER_FREQUENCY = 2;

  public static boolean stringIsContext() {
    return false;
  }

  /**
   * Linear scan that returns the first record whose rttMonCtrlAdminIndex equals recordIndex; if no
   * record matches, it throws a ContextException carrying the table and the index in a localized
   * message.
   */
  public static DataRecord findRecordIn(DataTable originalTable, Integer recordIndex) throws ContextException {
    for (DataRecord each : originalTable.getRecords()) {
      if (each.getInt("rttMonCtrlAdminIndex").equals(recordIndex))
        return each;
    }
    throw new ContextException(MessageFormat.format(Lres.get().getString("exceptionRecordNotFound"), originalTable, recordIndex));
  }

  /**
   * Returns the zero-based row position of the test, not its index value: rows with indexes 5, 12
   * and 30 and testNumber 12 give 1. The table is discovered first, with a 15000 timeout, when
   * undefined, so the synchronous read that follows has a definition to use.
   */
  public static int getIndexRecordWithOperationNumber(DeviceContext deviceContext, int testNumber) throws ContextException {
    if (deviceContext.getVariableDefinition("rttMonCtrlAdminTable") == null) {
      deviceContext.discoverDeviceVariable("rttMonCtrlAdminTable", 15000, null);
    }
    int index = 0;
    DataTable variables = deviceContext.getVariable("rttMonCtrlAdminTable", Server.getCallerController(), IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);
    for (DataRecord rec : variables) {
      if (rec.getInt("rttMonCtrlAdminIndex").equals(testNumber))
        return index;
      index++;
    }
    throw new ContextException(MessageFormat.format(Lres.get().getString("exceptionRecordNotFound"), deviceContext.getPath(), testNumber));
  }

  /**
   * Two nulls are equal and exactly one null is unequal, so the type checks below never see null.
   * Strings that both pass isIpAddress are compared as IpString objects rather than as text.
   * Numbers of any boxed type are compared by longValue, so Integer 5 equals Long 5, and 5.7
   * equals 5 after truncation.
   */
  public static boolean isValuesEqual(Object valNew, Object valExisting) {
    if (valNew != null && (valExisting == null))
      return false;
    if (valNew == null && (valExisting != null))
      return false;
    if (valNew == null && (valExisting == null))
      return true;

    if (valNew instanceof String && valExisting instanceof String) {
      if (IpString.isIpAddress((String) valNew) && IpString.isIpAddress((String) valExisting)) {
        IpString ipNew = new IpString((String) valNew);
        IpString ipExisting = new IpString((String) valExisting);
        return ipNew.equals(ipExisting);

      } else
        return valNew.equals(valExisting);

    } else if (valNew instanceof Number && valExisting instanceof Number) {
      long v1 = ((Number) valNew).longValue();
      long v2 = ((Number) valExisting).longValue();
      return v1 == v2;

    } else {
      return valNew.equals(valExisting);
    }
  }

  /**
   * Rewrites each of four address fields only when it can be read, is non-empty and passes
   * isDecIpAddress; any other field value, including one that is absent, is left unchanged.
   */
  public static void convertIpFieldsToOctets(DataRecord rec) {
    String str = getSaveString(rec, "rttMonEchoAdminSourceAddress");
    if (str != null && !str.isEmpty() && IpString.isDecIpAddress(str)) {
      rec.setValue("rttMonEchoAdminSourceAddress", IpString.convertIpToBytesSequencesString(str));
    }
    str = getSaveString(rec, "rttMonEchoAdminTargetAddress");
    if (str != null && !str.isEmpty() && IpString.isDecIpAddress(str)) {
      rec.setValue("rttMonEchoAdminTargetAddress", IpString.convertIpToBytesSequencesString(str));
    }
    str = getSaveString(rec, "rttMonEchoAdminNameServer");
    if (str != null && !str.isEmpty() && IpString.isDecIpAddress(str)) {
      rec.setValue("rttMonEchoAdminNameServer", IpString.convertIpToBytesSequencesString(str));
    }
    str = getSaveString(rec, "rttMonEchoAdminLSPSelector");
    if (str != null && !str.isEmpty() && IpString.isDecIpAddress(str)) {
      rec.setValue("rttMonEchoAdminLSPSelector", IpString.convertIpToBytesSequencesString(str));
    }
  }

  /**
   * Any exception while reading, such as a field missing from the record format, yields null
   * instead of propagating, which lets callers treat absent fields like empty ones.
   */
  private static String getSaveString(DataRecord rec, String name) {
    String str = null;
    try {
      str = rec.getString(name);
    } catch (Exception ex) {
      return null;
    }
    return str;
  }

  /**
   * The row lookup runs before any aspect object is built, so an unknown test number throws
   * without creating partial state. The name joins the context name derived from the device path
   * with the test number, for example "dev1" and 12 give "dev1_12".
   */
  public static IpSlaTest makeTestWithVariables(IpSlaCashingProxy proxy, DeviceContext deviceContext, int testNumber) throws ContextException {
    String name = ContextUtils.contextPathToContextName(deviceContext.getPath()) + "_" + String.valueOf(testNumber);
    String description = deviceContext.toString() + " - " + String.valueOf(testNumber);
    int index = getIndexRecordWithOperationNumber(deviceContext, testNumber);
    IpSlaParameters parameters = new IpSlaParameters(proxy, deviceContext, index);
    IpSlaSchedule scheduler = new IpSlaSchedule(proxy, deviceContext, index);
    IpSlaReactions reactions = new IpSlaReactions(proxy, deviceContext, index);
    IpSlaStatistic statistics = new IpSlaStatistic(proxy, deviceContext, index);
    IpSlaHistory history = new IpSlaHistory(proxy, deviceContext, index);
    return new IpSlaTest(name, description, deviceContext.getPath(), testNumber, parameters, scheduler, reactions, statistics, history);
  }

  /**
   * The "&&(" opener is emitted only inside the loop and later alternatives use "||". For types 7
   * and 9 the result is the type check followed by
   * &&(({.:parameters$rttMonCtrlAdminRttType}==7)||({.:parameters$rttMonCtrlAdminRttType}==9)).
   * With no types the string is just the type check, which is why the closing parenthesis depends
   * on the length.
   */
  public static String makeWidgetConfigureExpressionString(int... filterTypes) {
    String expressionString = "({.:#type} == \"ipSlaTest\")";
    String expr = "&&(";
    for (int filterType : filterTypes) {
      expressionString += (expr + "({.:" + "parameters" + "$" + "rttMonCtrlAdminRttType" + "}==" + filterType + ")");
      expr = "||";
    }
    if (filterTypes.length != 0) {
      expressionString += ")";
    }
    return expressionString;
  }

  /**
   * With no fields, nothing is added to the template. Otherwise the expression sums one select per
   * field, each reading that field from tableName on the child's source device, in the row whose
   * rttMonCtrlAdminIndex equals the child's testNumber. Fields a and b give "select(...\"a\"...) +
   * select(...\"b\"...)". The result is bound to the LED's text.
   */
  public static void buildPanelWithLedAndLabelAndBinding(WidgetTemplate template, String patternName, String labelName, int x, String tableName, String... fieldsSum) {
    if (fieldsSum == null || fieldsSum.length == 0) {
      return;
    }
    String ledName = "led" + patternName;
    
    String ref = "form/" + ledName + ":text";
    String expr = "";
    boolean first = true;
    for (String field : fieldsSum) {
      if (first) {
        first = false;
      } else {
        expr += " + ";
      }
      expr += "select(getVariable({.:childInfo$source}, \"" + tableName + "\"),\"" + field + "\",\"" + "rttMonCtrlAdminIndex" + "\",{.:childInfo$" + "testNumber" + "})";
    }
    buildPanelWithLedAndLabelAndBinding(template, patternName, labelName, ledName, x, new Binding(ref, expr));
  }

  /**
   * The LED sits in grid cell (0,0) with a bottom inset of 15 and the label in cell (0,1) of a new
   * panel. That panel is then placed at column x of the root panel, so callers pick distinct x
   * values to lay panels side by side.
   */
  public static void buildPanelWithLedAndLabelAndBinding(WidgetTemplate template, String patternName, String labelName, String ledName, int x, Binding binding) {
    WRootPanel rootPanel = template.getRootPanel();
    WPanel panel = new WPanel("panel" + patternName);
    WLedDisplay led = new WLedDisplay(ledName);
    led.setText("");
    led.setDotHeight(3);
    led.setDotWidth(3);
    led.setBackground(LED_BACKGROUND);
    led.setForeground(LED_FOREGROUND);
    led.setDotOffColor(LED_DOT_OFF_COLOR);
    WLabel label = new WLabel("label" + patternName);
    label.setFont(new Font("Arial", 1, 13));
    label.setText(labelName);
    WGridConstraints gc = new WGridConstraints(0, 0);
    gc.setFill(0);
    gc.setInsetsBottom(15);
    panel.add(led, gc);
    gc = new WGridConstraints(0, 1);
    panel.add(label, gc);
    gc = new WGridConstraints(x, 0);
    gc.setInsetsLeft(5);
    gc.setInsetsRight(5);
    gc.setGridx(x);
    gc.setFill(2);
    rootPanel.add(panel, gc);
    // The binding is registered on the template itself with EvaluationOptions(true, true, 60000L),
    // after the component named in its reference has been added.
    template.addBinding(binding, new EvaluationOptions(true, true, 60000L));
  }

  /**
   * A blank username falls back to "admin" for looking up the tests context. Every test under the
   * same source contributes its admin frequency to a running minimum, and its type code sets at
   * most one flag.
   */
  public static void setSynchronisationOptionsForNecessaryTables(IpSlaTestContext testChanged, String username) throws ContextException {
    String source = testChanged.getIpSlaTest().getSource();
    IpSlaContextPlugin.LOGGER.debug("Start setSynchronisationOptionsForNecessaryTables for " + source);
    long minFrequency = Long.MAX_VALUE;
    if (username == null || username.isEmpty()) {
      username = "admin";
    }
    IpSlaTestsContext testsContext = IpSlaTestManager.get().getIpSlaTestsContext(username);
    List<Context> list = testsContext.getChildren(source);
    boolean bHttpExists = false;
    boolean bRtpExists = false;
    boolean bJitterExists = false;
    boolean bIcmpJitterExists = false;
    boolean bPathEchoExists = false;
    for (Context con : list) {
      IpSlaTestContext test = (IpSlaTestContext) con;
      long freq = test.getIpSlaTest().getParameters().getRttMonCtrlAdminFrequency();
      // Zero and negative frequencies are skipped so they cannot become the minimum.
      if (freq > 0 && freq < minFrequency)
        minFrequency = freq;
      int type = test.getIpSlaTest().getParameters().getRttMonCtrlAdminRttType();
      if (type == 7) {
        bHttpExists = true;
        continue;
      }
      if (type == 14) {
        bRtpExists = true;
        continue;
      }
      if (type == 9) {
        bJitterExists = true;
        continue;
      }
      if (type == 16) {
        bIcmpJitterExists = true;
        continue;
      }
      if (type == 2) {
        bPathEchoExists = true;
        continue;
      }
    }
    // frequency is in seconds; sync twice per period, but not faster than MIN_FREQUENCY
    minFrequency = minFrequency * 1000L;
    // Worked values: a minimum frequency of 60 gives 60000 / 2 = 30000 ms, while 6 gives 3000 and
    // is raised to MIN_FREQUENCY, 5000.
    minFrequency = minFrequency / DIVIDER_FREQUENCY;
    if (minFrequency < MIN_FREQUENCY) {
      minFrequency = MIN_FREQUENCY;
    }

    DeviceContext dc = (DeviceContext) Server.getContextManager().get(source, Server.getCallerController());
    // This table always receives the derived period, and its result is not folded into res.
    setSynchronisationOptions(dc, "rttMonLatestRttOperTable", minFrequency);
    // Each of the five tables gets the derived period when a test of its type exists, else
    // NORMAL_FREQUENCY. The exception is thrown only when none of them had a sync-options entry.
    boolean res = false;
    if (bHttpExists) {
      res |= setSynchronisationOptions(dc, "rttMonLatestHTTPOperTable", minFrequency);
    } else {
      res |= setSynchronisationOptions(dc, "rttMonLatestHTTPOperTable", NORMAL_FREQUENCY);
    }
    
    if(bRtpExists) {
      res |= setSynchronisationOptions(dc, "rttMonLatestRtpOperTable", minFrequency);
    } else {
      res |= setSynchronisationOptions(dc, "rttMonLatestRtpOperTable", NORMAL_FREQUENCY);
    }
    
    if(bJitterExists) {
      res |= setSynchronisationOptions(dc, "rttMonLatestJitterOperTable", minFrequency);
    } else {
      res |= setSynchronisationOptions(dc, "rttMonLatestJitterOperTable", NORMAL_FREQUENCY);
    }
    
    if(bIcmpJitterExists) {
      res |= setSynchronisationOptions(dc, "rttMonLatestIcmpJitterOperTable", minFrequency);
    } else {
      res |= setSynchronisationOptions(dc, "rttMonLatestIcmpJitterOperTable", NORMAL_FREQUENCY);
    }
    
    if (bPathEchoExists) {
      res |= setSynchronisationOptions(dc, "rttMonHistoryCollectionTable", minFrequency);
    } else {
      res |= setSynchronisationOptions(dc, "rttMonHistoryCollectionTable", NORMAL_FREQUENCY);
    }
    if (!res) {
      throw IpSlaHelper.makeExtendedContextException(null);
    }
  }

  /**
   * An undefined variable is discovered first, using IpSlaHelper.DISCOVERY_TIMEOUT. The whole
   * settingSyncOptions table is read, the one row named after the variable gets its syncPeriod
   * changed, and the full table is written back. When no row matches, nothing is written and false
   * is returned.
   */
  private static boolean setSynchronisationOptions(DeviceContext dc, String variable, long syncPeriod) throws ContextException {
    if (dc.getVariableDefinition(variable) == null) {
      dc.discoverDeviceVariable(variable, IpSlaHelper.DISCOVERY_TIMEOUT, null);
    }
    DataTable currentOptions = dc.getVariable("settingSyncOptions", Server.getCallerController());
    DataRecord vSyncOpts = currentOptions.select("name", variable);
    if (vSyncOpts == null) {
      IpSlaContextPlugin.LOGGER.debug("Not found vSyncOpts for variable: " + variable);
      return false;
    }
    Object old = vSyncOpts.getValue("syncPeriod");
    vSyncOpts.setValue("syncPeriod", syncPeriod);
    dc.setVariable("settingSyncOptions", Server.getCallerController(), currentOptions);
    IpSlaContextPlugin.LOGGER.debug("Change sync period for table '" + variable + "'. Old value: '" + old + "', new value: '" + syncPeriod);
    return true;
  }

  /**
   * Reads field 0 of the first record through the caching proxy with the synchronous controller,
   * and reports enabled only when it equals IpSlaHelper.BOOLEAN_ENABLED.
   */
  public static boolean isResponderEnabled(IpSlaCashingProxy proxy, DeviceContext responderDeviceContext) throws ContextException {
    DataTable rttMonApplResponder = proxy.getVariable(responderDeviceContext, "rttMonApplResponder", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);
    Integer state = rttMonApplResponder.rec().getInt(0);
    boolean enabled = state.intValue() == IpSlaHelper.BOOLEAN_ENABLED;
    IpSlaContextPlugin.LOGGER.debug("isResponderEnabled: " + enabled);
    return enabled;
  }

  /**
   * Read-modify-write: the current table is fetched so the record keeps its format, field 0 is
   * replaced with the enabled or disabled constant, and the same table is written back through the
   * proxy.
   */
  public static void enableResponder(IpSlaCashingProxy proxy, DeviceContext responderDeviceContext, boolean enabled) throws ContextException {
    IpSlaContextPlugin.LOGGER.debug("Check responder: " + enabled);
    DataTable rttMonApplResponder = proxy.getVariable(responderDeviceContext, "rttMonApplResponder", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);
    Integer state = enabled ? IpSlaHelper.BOOLEAN_ENABLED : IpSlaHelper.BOOLEAN_DISABLED;
    rttMonApplResponder.rec().setValue(0, state);
    proxy.setVariable(responderDeviceContext, "rttMonApplResponder", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER, rttMonApplResponder);
  }

  /**
   * The flag selects which code set is checked: when wizardType is true, codes 10 and 11 return
   * true, otherwise codes 7 and 12 do; every other code returns false.
   */
  public static boolean isUrlInsteadTarget(int test_wizard_type, boolean wizardType) {
    if (wizardType) {
      return (test_wizard_type == 11 || test_wizard_type == 10);
    } else {
      return (test_wizard_type == 7 || test_wizard_type == 12);
    }
  }
  
}
