package com.renretec.linkserver.plugin.context.jobs.cronparser;

/**
 * <p/>
 * Extended version of <code>ExpressionListEntry</code> that takes into account Day of
 * month semantics, e.g. can be qualified with "L" or "W" modifiers or be
 * not-specified("?")
 */
public class DayOfMonthListEntry extends ExpressionListEntry
{
	//~ Static fields/initializers -------------------------------------------

	public static final String NOT_SPECIFIED_CHARACTER = "?";
	/**
	 * "L" and "W" are appended after the value; a plain "*" is dropped first so that "L" is
	 * written alone.
	 */
	public static final String LAST_FLAG_CHARACTER = "L";
	public static final String WEEKDAY_FLAG_CHARACTER = "W";

	//~ Instance fields ------------------------------------------------------

	private boolean last;

	private boolean weekDay;

	private boolean notSpecified;

	//~ Methods --------------------------------------------------------------

	/**
	 * Sets to use "L" semantics.
	 */
	public void setLast(
		boolean last)
	{
		this.last = last;
		this.notSpecified = false;
	}

	/**
	 * Sets to use "W" semantics.
	 */
	public void setWeekDay(
		boolean weekDay)
	{
		this.weekDay = weekDay;
		this.notSpecified = false;
	}

	/**
	 * Sets whether to use "?" semantics.
	 */
	public void setNotSpecified(
		final boolean notSpecified)
	{
		// Marking an entry as "?" clears the "L" and "W" flags, while setting either flag clears
		// "?"; the three are kept mutually exclusive on the last call.
		this.notSpecified = notSpecified;
		this.weekDay = false;
		this.last = false;
	}

	public boolean isLast()
	{
		return last;
	}

	public boolean isWeekDay()
	{
		return weekDay;
	}

	public boolean isNotSpecified()
	{
		return notSpecified;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		if (notSpecified)
		{
			return NOT_SPECIFIED_CHARACTER;
		}
		final StringBuffer s = new StringBuffer(super.toString());
		// An entry with no value renders as "?".
		if (s.length() == 0)
		{
			return NOT_SPECIFIED_CHARACTER;
		}
		if (last)
		{
			if (s.toString().equals("*"))
			{
				s.deleteCharAt(0);
			}
			s.append(LAST_FLAG_CHARACTER);
		}
		// When both flags are set the output is value + "L" + "W", for example "5LW".
		if (weekDay)
		{
			if (s.toString().equals("*"))
			{
				s.deleteCharAt(0);
			}
			s.append(WEEKDAY_FLAG_CHARACTER);
		}
		return s.toString();
	}
}
