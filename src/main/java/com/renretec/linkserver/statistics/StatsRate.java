/*
 * Lists six statistics archive rates from a minute to a year, each with a record field name, a
 * time unit code, a length in seconds, a localized "last period" label and a link to the next
 * shorter rate. StatisticsHelper keys period selection values by the time unit and stores rate
 * indexes by constant name.
 */
package com.renretec.linkserver.statistics;

import com.renretec.linkserver.Lsres;

/**
 * Specifies a predefined set of RRD aggregation archive rates.
 */
public enum StatsRate
{

	/**
	 * Each constant's previous rate must be declared above it, so keep this shortest-first order.
	 */
	MINUTELY("minutelyStats", 2, 60, Lsres.get().getString("spcLastMinute"), null),
	HOURLY("hourlyStats", 3, 3600, Lsres.get().getString("spcLastHour"), MINUTELY),
	DAILY("dailyStats", 4, 86400, Lsres.get().getString("spcLastDay"), HOURLY),
	WEEKLY("weeklyStats", 5, 604800, Lsres.get().getString("spcLastWeek"), DAILY),
	MONTHLY("monthlyStats", 6, 2629744, Lsres.get().getString("spcLastMonth"), WEEKLY),
	YEARLY("yearlyStats", 8, 31556926, Lsres.get().getString("spcLastYear"), MONTHLY);

	private final String field;
	private final int timeUnit;
	private final long durationInSeconds;
	private final String descriptionLast;
	private final StatsRate previousRate;

	private StatsRate(String field, int timeUnit, long durationInSeconds, String resKeyDescriptionLast, StatsRate previousRate)
	{
		this.field = field;
		this.timeUnit = timeUnit;
		this.durationInSeconds = durationInSeconds;
		this.descriptionLast = resKeyDescriptionLast;
		this.previousRate = previousRate;
	}

	/**
	 * Returns field name in statistics info record.
	 */
	public String getField()
	{
		return field;
	}

	/**
	 * Used as the stored key of the period field in the aggregated format.
	 */
	public int getTimeUnit()
	{
		return timeUnit;
	}

	public long getDurationInSeconds()
	{
		return durationInSeconds;
	}

	public String getDescriptionLast()
	{
		return descriptionLast;
	}
	
	/**
	 * Null only for MINUTELY, so a walk down from YEARLY ends after five steps.
	 */
	public StatsRate getPreviousRate()
	{
		return previousRate;
	}
}
