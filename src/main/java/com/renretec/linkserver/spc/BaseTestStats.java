/*
 * Shared JUnit base for statistics tests. Once per class it adds a console log appender if none is
 * set and points statistics storage at a testStatsDir folder under the working directory, which is
 * deleted after the class. Before each test a fresh Statistics for a fixed ID is built with mapped
 * storage and minutely, hourly and daily windows, and it is destroyed after the test. A helper
 * fills a Statistics with repeatable pseudo-random values.
 */
package com.renretec.linkserver.spc;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

public class BaseTestStats {
    /**
     * A fixed future moment; the next constant is exactly one minute later.
     */
    public static final Date SOME_MINUTE_IN_FUTURE = new GregorianCalendar(2222, Calendar.JANUARY, 2).getTime();
    public static final Date NEXT_MINUTE_IN_FUTURE = DateUtils.addMinutes(SOME_MINUTE_IN_FUTURE,1);
    public static final String ID = "some.context.variable.id";
    public static final String KEY = "key";

    /**
     * Stepping from now by one unit of calendarField until ten days later; with HOUR_OF_DAY that
     * is 240 updates, the last landing exactly on the end time, and with DAY_OF_MONTH it is 10.
     * Seed 0 makes the values in 0 to 99 the same on every run.
     */
    public static void fillStatsTenDaysBy(int calendarField, Statistics stats) {
        Calendar start = Calendar.getInstance();
        Calendar end = ((Calendar) (start.clone())); end.add(Calendar.DAY_OF_MONTH, 10);
        
        Random rnd = new Random(0);
        
        // The step is applied before each update, so the first value lands one step after start
        Calendar i = ((Calendar) (start.clone()));
        while (i.before(end)) {
            i.add(calendarField, 1);
            stats.update(rnd.nextInt(100), i.getTime());
        }
    }

    protected StatisticsChannelProperties prop;
    protected Statistics stats;
    
    @BeforeClass
    public static void beforeClass() {
        Logger rootLogger = Logger.getRootLogger();
        // Adding an appender only when none exists avoids duplicate console output if logging is
        // already configured.
        if (!rootLogger.getAllAppenders().hasMoreElements()) {
            rootLogger.setLevel(Level.INFO);
            rootLogger.addAppender(new ConsoleAppender(new PatternLayout("%d{HH:mm:ss,SSS} %-5p %-25c %m     -     -     -     -     -     -     -     -     -     -     [%t] %C.%M (%F:%L)%n")));
        }
        Statistics.setDirectory(FilenameUtils.concat(System.getProperty("user.dir"), "testStatsDir"));
    }
    
    @AfterClass
    public static void afterClass() throws IOException {
        Statistics.deleteStatsDirectory();
    }
    
    @Before
    public void setUp() {
        prop = new StatisticsChannelProperties();
        // Durations in milliseconds: one hour, one day and thirty days; the l suffix keeps 30 *
        // 86400000 in long arithmetic, since its result exceeds the int range.
        prop.setMinutelyStats(3600000l);
        prop.setHourlyStats(86400000l);
        prop.setDailyStats(30 * 86400000l);
        prop.setStorage(StatisticsChannelProperties.MAPPED_STORAGE);
       
        stats = new Statistics(ID, prop);
    }
    
    @After
    public void tearDown() {
        // Each test's instance is destroyed so the next setUp starts a new one under the same ID.
        stats.destroy();
    }
}
