package com.renretec.linkserver.plugin.context.attendance;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.action.command.ShowReport;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.linkserver.action.ActionTestCase;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.ResourceBuilder;
import com.renretec.linkserver.plugin.context.cardholders.Cardholder;
import com.renretec.linkserver.plugin.context.cardholders.CardholderContext;
import com.renretec.linkserver.plugin.context.cardholders.OrganizationContext;
import com.renretec.linkserver.plugin.context.widgets.Widget;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;

/**
 * The attendance and cardholders resources built for a user from their templates: the seven
 * attendance reports, the time attendance quick start and the cardholder information widget. The
 * attendance report, run from an organization for a shift and time recorder events of its own,
 * lists a cardholder's days.
 */
public class TestAttendanceResources extends ActionTestCase
{
  /**
   * Names of the report builders expected to build; each must match exactly one builder.
   */
  private static final List<String> REPORTS = Arrays.asList("attendance", "dailyActivity", "dailyUtilization", "timecard", "timeRecorderEvents", "whoIsIn", "whoIsOut");
  private static final List<String> WIDGETS = Arrays.asList("timeAttendanceQuickStart", "cardholderInfo");
  
  public TestAttendanceResources() throws Exception
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.attendance");
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.cardholders");
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.reports");
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.widgets");
  }
  
  public void testResourcesBuiltAndAttendanceReportRendered() throws Exception
  {
    RepositoryManager rm = RepositoryManager.get();
    int built = 0;
    for (ResourceBuilder builder : rm.getBuilders())
    {
      String pattern = builder.getPathPattern();
      // A builder counts only if its pattern is the report or widget path with % as user and its
      // own name, and that name is listed.
      if (pattern.equals(ContextUtils.reportContextPath("%", builder.getName())) && REPORTS.contains(builder.getName())
          || pattern.equals(ContextUtils.widgetContextPath("%", builder.getName())) && WIDGETS.contains(builder.getName()))
      {
        rm.build(builder, DEFAULT_OWNER);
        assertTrue(builder.getName(), rm.exists(builder, DEFAULT_OWNER));
        built++;
      }
    }
    assertEquals(REPORTS.size() + WIDGETS.size(), built);
    for (String name : WIDGETS)
    {
      // Each widget's template must import into a root panel.
      Widget widget = new Widget(getServerContext(ContextUtils.widgetContextPath(DEFAULT_OWNER, name)).getVariable("childInfo", getCaller()).rec());
      assertNotNull(WidgetExport.importWidget(widget.prepareTemplate()).getRootPanel());
    }
    
    // a shift of our own for an organization with one cardholder and his card
    DataTable shift = new DataTable(ShiftContext.VFT_SHIFT);
    // The organization refers to this shift by its name "day".
    shift.addRecord().setValue("name", "day").setValue("description", "Day shift").setValue("type", ShiftsContext.WEEK_SHIFT_TYPE);
    getServerContext("shifts").callFunction("create", getCaller(), shift);
    DataTable org = new DataTable(OrganizationContext.VFT_ORGANIZATION);
    org.addRecord().setValue("name", "acme").setValue("description", "Acme");
    getServerContext("organizations").callFunction("create", getCaller(), org);
    ServerContext acme = getServerContext("organizations.acme");
    DataTable orgShift = acme.getVariable(AttendanceContextPlugin.V_SHIFT, getCaller());
    orgShift.rec().setValue(AttendanceContextPlugin.V_SHIFT, "day");
    acme.setVariable(AttendanceContextPlugin.V_SHIFT, getCaller(), orgShift);
    DataTable holder = new DataTable(Cardholder.FORMAT);
    holder.addRecord().setValue("name", "john").setValue("firstname", "John").setValue("lastname", "Smith");
    getServerContext("organizations.acme.cardholders").callFunction("create", getCaller(), holder);
    Calendar day = new GregorianCalendar();
    // Yesterday; the card is activated one day earlier, so it is active for every event.
    day.add(Calendar.DAY_OF_MONTH, -1);
    DataTable cards = new DataTable(CardholderContext.VFT_CARDS);
    cards.addRecord().setValue("id", "c100").setValue("activationDate", new java.util.Date(day.getTimeInMillis() - 24 * 3600 * 1000L));
    getServerContext("organizations.acme.cardholders.john").setVariable(CardholderContext.V_CARDS, getCaller(), cards);
    
    // yesterday, as the time recorder tells it: in at 9:00, lunch from 13:00 to 14:00, out at 18:00
    AttendanceContext attendance = (AttendanceContext) getServerContext(AttendanceContext.CTX_ATTENDANCE);
    // Even indexes are IN and odd ones OUT: in 9, out 13, in 14, out 18.
    int[] hours = { 9, 13, 14, 18 };
    for (int i = 0; i < hours.length; i++)
    {
      day.set(Calendar.HOUR_OF_DAY, hours[i]);
      day.set(Calendar.MINUTE, 0);
      String type = i % 2 == 0 ? AttendanceContext.IN_EVENT_TYPE : AttendanceContext.OUT_EVENT_TYPE;
      attendance.fireEvent(AttendanceContext.E_ATTENDANCE, AttendanceEventHelper.generatePseudoEvent(day.getTime(), type, "c100", "recorder").getData());
    }
    
    String rendered = null;
    for (String report : REPORTS)
    {
      // Report actions are named "report_" + owner + "_" + report name.
      init(acme, "report_" + DEFAULT_OWNER + "_" + report, null, null);
      GenericActionCommand cmd = start();
      // Reports that ask for parameters get their start at day, which by now holds yesterday
      // 18:00, and their end and report date at now.
      if (EditData.CMD_EDIT_DATA.equals(cmd.getType()))
      {
        DataTable parameters = cmd.getParameters().rec().getDataTable(EditData.CF_DATA);
        for (String date : new String[] { "startDate", "endDate", "reportDate" })
        {
          if (parameters.getFormat().hasField(date))
          {
            parameters.rec().setValue(date, date.equals("startDate") ? day.getTime() : new java.util.Date());
          }
        }
        cmd = respondWith(getResponse(cmd, parameters));
      }
      assertEquals(report + ": " + cmd.getParameters(), ShowReport.CMD_SHOW_REPORT, cmd.getType());
      if (report.equals("attendance"))
      {
        // Only the attendance report's text is kept for the final check.
        rendered = texts((Data) cmd.getParameters().rec().getValue(ShowReport.CF_REPORT_DATA));
      }
    }
    
    // yesterday's row: 8 hours of work (9 hours less lunch), no overtime
    assertTrue(rendered, rendered.contains("|John Smith|c100|Day shift|9.00 - 18.00|480|0|"));
  }
  
  /**
   * Loads the filled JasperPrint from the data's bytes and joins the full text of every text
   * element, page by page, after a leading "|", so a row matches as a substring.
   */
  private static String texts(Data report) throws Exception
  {
    JasperPrint print = (JasperPrint) JRLoader.loadObject(new ByteArrayInputStream(report.getData()));
    StringBuilder sb = new StringBuilder("|");
    for (JRPrintPage page : print.getPages())
    {
      for (JRPrintElement element : page.getElements())
      {
        if (element instanceof JRPrintText)
        {
          sb.append(((JRPrintText) element).getFullText()).append('|');
        }
      }
    }
    return sb.toString();
  }
}
