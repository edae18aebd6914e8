/*
 * Loads the lunar day description pages into a table and, separately, reads the current lunar day
 * with its begin and end times and schedules a follow-up job. execute only runs
 * readDayDescriptions, which points the moonDa device at pages 1 to 30 in turn, polls its reply
 * until the new page arrives, cuts out the description and stores it in the row for that day.
 * refreshDay reads the moon device's page, writes number, begin and end into the md table, and
 * adds a one-shot trigger to the moonJob job. The page text is parsed through regex helpers that
 * take the n-th match.
 */
package com.renretec.linkserver.plugin.context.scripts.sandbox;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.script.Script;
import com.renretec.linkserver.script.ScriptExecutionEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoonaScript implements Script {

  /**
   * Fixed user name from which every context path in this class is built: the two tables, both
   * devices and the job.
   */
  private final String userName = "admin";
  private final String mdTableC = "users." + userName + ".common.md";
  private final String mdsTableC = "users." + userName + ".common.mds";

  @Override
  public DataTable execute(ScriptExecutionEnvironment environment, DataTable parameters) throws ScriptException {
    // Uses the caller controller of the running environment; the null return means the script
    // yields no result table.
    CallerController cc = environment.getCallerController();
    readDayDescriptions(cc);
    return null;
  }

  /**
   * Writes into columns 0 to 2 of the first record, then schedules the trigger. The table is
   * written before the trigger is added, so a trigger failure still leaves the new values stored.
   */
  protected void refreshDay(CallerController cc) throws ScriptException {
    MoonDay md = getMoonDay(cc);    
    ServerContext mdTable = Server.getContextManager().get(mdTableC, cc);
    try {
      DataTable tab = mdTable.getVariable("value", cc);
      tab.rec().setValue(0, md.getNumber());
      tab.rec().setValue(1, md.getBegin());
      tab.rec().setValue(2, md.getEnd());
      mdTable.setVariable("value", cc, tab);

      // 5 * 60 * 1000 is 300000 ms, so an end of 21:30 gives a start time of 21:35.
      Date d = new Date(md.getEnd().getTime() + (5 * 60 * 1000));
      createJobTrigger(cc, d);
    } catch (ContextException ex) {
      throw new ScriptException(ex);
    }
  }


  private MoonDay getMoonDay(CallerController cc) throws ScriptException {
    String siteDev = "users." + userName + ".devices.moon";
    ServerContext dev = Server.getContextManager().get(siteDev, cc);
    try {
      // The day number is found from the tag match: a reply holding "<h1>12 " yields "<h1>12 ",
      // substring(4) drops the four tag characters, and trim leaves "12".
      String reply = dev.getVariable("httpServer", cc).rec().getString("reply");
      String day = getFirstMatch(reply, "<h1>\\d{1,2}\\s");
      int num = Integer.parseInt(day.substring(4).trim());
      MoonDay moo = new MoonDay();
      moo.setNumber(num);

      // Begin comes from the first match of the pattern and end from the second, so the page must
      // list begin before end.
      moo.setBegin(parseDate(reply, "дня.*\\d{2}:\\d{2}", 0));
      moo.setEnd(parseDate(reply, "дня.*\\d{2}:\\d{2}", 1));
      return moo;
    } catch (ContextException ex) {
      throw new ScriptException(ex);
    }
  }

  protected void readDayDescriptions(CallerController cc) throws ScriptException {
    String siteDev = "users." + userName + ".devices.moonDa";
    ServerContext dev = Server.getContextManager().get(siteDev, cc);
    // Runs days 1 to 30; each pass reads the settings table fresh from the device before changing
    // its url.
    for (int i = 1; i < 31; i++) {
      try {
        DataTable settings = dev.getVariable("httpServerSettings", cc);
        // Pads to two digits: day 7 gives lunday_07.php, day 12 gives lunday_12.php.
        if (i < 10) {
          settings.rec().setValue("url", "/lunday/lunday_0" + i + ".php");
        } else {
          settings.rec().setValue("url", "/lunday/lunday_" + i + ".php");
        }
        // The reply is read before the url changes so the loop below can tell when the device has
        // fetched different content.
        String oldReply = getHttpReply(dev, cc);
        dev.setVariable("httpServerSettings", cc, settings);
        String newReply = getHttpReply(dev, cc);
        int slept = 0;
        // wait until the device has fetched the page for the new url
        while (newReply.equals(oldReply)) {
          // Synchronization is requested only on the first pass; later passes just wait.
          if (slept == 0)
            dev.callFunction("synchronize", cc);
          Thread.sleep(500);
          // Each pass sleeps 500 ms before checking; slept exceeds 15 on the 17th pass, so about
          // 8.5 s pass before the exception.
          if (slept > 15)
            throw new IllegalStateException("New day (" + i + ") page didn't appear");
          slept++;
          newReply = getHttpReply(dev, cc);
        }
        String reply = newReply;
        // Without DOTALL, the greedy .* stays on one line; the description is the text after the
        // heading marker and before the first centered DIV.
        String[] parts = reply.split("<td WIDTH=\"100%\".*h1>");
        if (parts.length < 2)
          throw new IllegalStateException("Unexpected content.");
        String content = parts[1];
        parts = content.split("<DIV align=\"center\"");
        if (parts.length < 2)
          throw new IllegalStateException("Unexpected content.");
        content = parts[0];
        ServerContext mdTable = Server.getContextManager().get(mdsTableC, cc);
        try {
          DataTable tab = mdTable.getVariable("value", cc);
          // Day i goes to row i - 1, so day 1 fills row 0 and the table needs at least 30 records.
          tab.getRecord(i - 1).setValue(0, content);
          mdTable.setVariable("value", cc, tab);
        } catch (ContextException ex) {
          throw new ScriptException(ex);
        }
      } catch (Exception ex) {
        throw new ScriptException(ex);
      }
    }
  }

  private String getHttpReply(ServerContext dev, CallerController cc) throws ContextException {
    return dev.getVariable("httpServer", cc).rec().getString("reply");
  }

  /**
   * Takes the num-th (0-based) match and reads from it: day from the first two-digit run, month
   * from the second, year from the first four-digit run, and time from the first hh:mm. The
   * calendar starts from the current time, so any field not set here keeps its current value.
   */
  private Date parseDate(String from, String pat, int num) {
    GregorianCalendar calendar = new GregorianCalendar();
    String date = getMatch(from, pat, num);

    getFirstMatch(date, "\\d{2}");

    int dayM = Integer.parseInt(getFirstMatch(date, "\\d{2}"));
    calendar.set(Calendar.DAY_OF_MONTH, dayM);
    int month = Integer.parseInt(getMatch(date, "\\d{2}", 1));
    // Calendar months are 0-based, so "03" on the page becomes 2.
    calendar.set(Calendar.MONTH, month - 1);
    int y = Integer.parseInt(getFirstMatch(date, "\\d{4}"));
    calendar.set(Calendar.YEAR, y);

    String time = getFirstMatch(date, "\\d{2}:\\d{2}");
    int h = Integer.parseInt(time.substring(0, 2));
    calendar.set(Calendar.HOUR_OF_DAY, h);
    int mi = Integer.parseInt((time.substring(3)));
    calendar.set(Calendar.MINUTE, mi);
    calendar.set(Calendar.SECOND, 0);
    return new Date(calendar.getTimeInMillis());
  }


  private String getFirstMatch(String from, String what) {

    return getMatch(from, what, 0);
  }

  /**
   * Calls find num + 1 times and returns the last match; if fewer matches exist, group throws
   * IllegalStateException.
   */
  private String getMatch(String from, String what, int num) {
    Pattern pat = Pattern.compile(what);
    Matcher matcher = pat.matcher(from);
    for (int i = 0; i <= num; i++) {
      matcher.find();
    }
    return matcher.group();
  }


  /**
   * Holds one parsed lunar day between parsing and the table write.
   */
  class MoonDay {
    private int number;
    private Date begin;
    private Date end;

    public int getNumber() {
      return number;
    }

    public void setNumber(int number) {
      this.number = number;
    }

    public Date getBegin() {
      return begin;
    }

    public void setBegin(Date begin) {
      this.begin = begin;
    }

    public Date getEnd() {
      return end;
    }

    public void setEnd(Date end) {
      this.end = end;
    }
  }

  /**
   * Appends a trigger record with repeatCount 1 and writes the whole trigger table back to the job
   * context.
   */
  protected void createJobTrigger(CallerController cc, Date date) throws ScriptException, DataTableException, ContextException {
    ServerContext jobContext = Server.getContextManager().get(ContextUtils.jobContextPath(userName, "moonJob"), cc);
    DataTable triggers = jobContext.getVariable("triggersView", cc);
    DataRecord dr = triggers.addRecord();
    dr.setValue("repeatCount", 1);
    dr.setValue("startTime", date);
    jobContext.setVariable("triggersView", cc, triggers);
  }
}
