/*
 * Checks Statistics.findBaseRate, which picks the finer stored rate that a coarser rate's values
 * are built from. setUp writes one sample so the database exists. One test adjusts archive
 * retentions through prop and applyProperties before asking again. The results are consistent with
 * choosing a stored rate whose retention spans the whole requested period.
 */
package com.renretec.linkserver.spc;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.rrd4j.ConsolFun;

public class TestFindBaseRate extends BaseTestStats
{

  
  @Override
  @Before
  public void setUp() 
  {
    super.setUp();
    // A single zero sample at the shared base date creates the database before any lookup.
    stats.update(0, SOME_MINUTE_IN_FUTURE);
  }

  @Test
  public void baseForMinuteIsNull() throws IOException 
  {
    StatsRate rate = StatsRate.MINUTELY;
    assertThat(findBaseRate(rate), is(nullValue()));
  }

  @Test
  public void baseFourHourIsMinutes() throws IOException 
  {
    assertThat(findBaseRate(StatsRate.HOURLY), is(StatsRate.MINUTELY));
  }

  @Test 
  public void baseForDayIsHours() throws IOException 
  {
    assertThat(findBaseRate(StatsRate.DAILY), is(StatsRate.HOURLY));
  }
  
  @Test 
  public void baseForDayCanBeMinutes() throws IOException 
  {
    // Minutely retention becomes one full day (86,400,000 ms) and hourly becomes 23 hours
    // (82,800,000 ms), so only the minutely archive covers a whole day.
    prop.setMinutelyStats(86400000L);
    prop.setHourlyStats(82800000L);
    stats.applyProperties(prop);
    assertThat(findBaseRate(StatsRate.DAILY), is(StatsRate.MINUTELY));
  }
  
  @Test 
  public void baseForMonthCanBeWeeksOrDaysOrHours() throws IOException 
  {
    assertThat(findBaseRate(StatsRate.MONTHLY), is(StatsRate.WEEKLY));
    
    long monthInMillis = StatsRate.MONTHLY.getDurationInSeconds() * 1000L;
    // Daily retention covers the full month and weekly falls one week short, so the answer moves
    // from WEEKLY to DAILY.
    prop.setDailyStats(monthInMillis);
    prop.setWeeklyStats(monthInMillis - 604800000L);
    stats.applyProperties(prop);
    assertThat(findBaseRate(StatsRate.MONTHLY), is(StatsRate.DAILY));

    // Next, hourly covers the month while daily is one day short and weekly one week short, so
    // HOURLY is expected.
    prop.setHourlyStats(monthInMillis);
    prop.setDailyStats(monthInMillis - 86400000L);
    prop.setWeeklyStats(monthInMillis - 604800000L);
    stats.applyProperties(prop);
    assertThat(findBaseRate(StatsRate.MONTHLY), is(StatsRate.HOURLY));
  }
  
  private StatsRate findBaseRate(StatsRate rate) throws IOException 
  {
    // Uses the average consolidation and the requested rate's own length as the period to cover.
    return stats.findBaseRate(rate, ConsolFun.AVERAGE, rate.getDurationInSeconds());
  }


}
