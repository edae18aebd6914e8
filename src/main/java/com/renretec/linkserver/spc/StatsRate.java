/*
 * Defines the statistics rates from minutely to yearly, each with a field name, a time unit code,
 * a length in seconds and a resource key for its label. Each rate links to the next finer rate,
 * and MINUTELY has none.
 */
package com.renretec.linkserver.spc;

public enum StatsRate {

  MINUTELY("minutelyStats", 2, 60, "spcLastMinute", null),
  HOURLY("hourlyStats", 3, 60 * 60, "spcLastHour", MINUTELY),
  DAILY("dailyStats", 4, 24 * 60 * 60, "spcLastDay", HOURLY),
  WEEKLY("weeklyStats", 5, 7 * 24 * 60 * 60, "spcLastWeek", DAILY),
  MONTHLY("monthlyStats", 6, 2629744L, "spcLastMonth", WEEKLY),
  YEARLY("yearlyStats", 8, 31556926L, "spcLastYear", MONTHLY);

  private final String field;

  private final int timeUnit;

  private final long durationInSeconds;

  private final String resKeyDescriptionLast;

  /**
   * Next finer rate, for example DAILY links to HOURLY; null only for MINUTELY.
   */
  private final StatsRate previousRate;

  private StatsRate(String field, int timeUnit, long durationInSeconds, String resKeyDescriptionLast, StatsRate previousRate) {
    this.field = field;
    this.timeUnit = timeUnit;
    this.durationInSeconds = durationInSeconds;
    this.resKeyDescriptionLast = resKeyDescriptionLast;
    this.previousRate = previousRate;
  }

  public String getField() {
    return field;
  }

  /**
   * Used as the key of the period selection values in StatisticsHelper.
   */
  public int getTimeUnit() {
    return timeUnit;
  }

  public long getDurationInSeconds() {
    return durationInSeconds;
  }

  public String getResKeyDescriptionLast() {
    return resKeyDescriptionLast;
  }

  public StatsRate getPreviousRate() {
    return previousRate;
  }

}
