/*
 * JUnit base fixture for statistics tests that subclasses share through the protected prop and
 * stats fields. Before all tests it sends root log4j output at INFO to the console and points the
 * statistics folder at testStatsDir under the working directory. Before each test it builds fresh
 * ChannelProperties and a Statistics instance under ID. After each test that instance is closed
 * and then destroyed.
 */
package com.renretec.linkserver.statistics;

import com.renretec.linkserver.Server;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

@SuppressWarnings("deprecation")
public class BaseTestStats {
  public BaseTestStats() {
  }

  protected ChannelProperties prop;
  protected Statistics stats;
  /**
   * Calendar month 0 is January, so this is a fixed instant ahead of the real clock.
   */
  public static final Date SOME_MINUTE_IN_FUTURE = new GregorianCalendar(2222, 0, 2).getTime();
  public static final Date NEXT_MINUTE_IN_FUTURE = DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE, 1);

  public static final String ID = "some.context.variable.id";
  public static final String KEY = "key";

  /**
   * The loop steps before each update, so with HOUR_OF_DAY it makes 240 updates, the last exactly
   * ten days after start. Seed 0 repeats the values, each in 0..99.
   */
  public static void fillStatsTenDaysBy(int field, Statistics stats) {
    Calendar start = Calendar.getInstance();
    Calendar end = (Calendar) start.clone();
    end.add(Calendar.DAY_OF_MONTH, 10);
    Random rnd = new Random(0);
    Calendar now = (Calendar) start.clone();

    while (now.before(end)) {
      now.add(field, 1);
      stats.update(rnd.nextInt(100), now.getTime());
    }
  }

  @BeforeClass
  public static void beforeClass() {
    org.apache.logging.log4j.core.Logger root = (org.apache.logging.log4j.core.Logger)LogManager.getRootLogger();
    root.setLevel(Level.INFO);
    org.apache.logging.log4j.core.Logger logger = root;

    Layout layout = PatternLayout.createDefaultLayout();
    ConsoleAppender consoleAppender = ConsoleAppender.createDefaultAppenderForLayout(layout);
    logger.addAppender(consoleAppender);

    Server.getConfig().setStatisticsFolder(FilenameUtils.concat(System.getProperty("user.dir"), "testStatsDir"));
  }

  @AfterClass
  public static void afterClass() throws IOException {
    // File.deleteOnExit removes the directory at JVM exit only if it is empty then.
    new File(Statistics.statisticsFolder()).deleteOnExit();
  }

  @Before
  public void setUp() {
    prop = new ChannelProperties();
    prop.setProtectStatistics(true);
    // Durations in milliseconds: 3,600,000 (one hour), one day, then 30 days.
    prop.setMinutelyStats(1000L * 60 * 60);
    prop.setHourlyStats(1000L * 60 * 60 * 24);
    prop.setDailyStats(1000L * 60 * 60 * 24 * 30);

    prop.setStorage(ChannelProperties.MAPPED_STORAGE);
    stats = new Statistics(ID, prop);
  }

  @After
  public void tearDown() {
    stats.close();
    System.gc();
    stats.destroy();
  }
}
