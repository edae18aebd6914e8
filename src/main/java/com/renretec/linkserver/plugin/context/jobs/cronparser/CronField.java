/*
 * Lists the seven cron fields in expression order, each with an inclusive value range. Months and
 * weekdays also carry a name for every value, and Constants sizes its tables from these ranges.
 */
package com.renretec.linkserver.plugin.context.jobs.cronparser;

/**
 * <p/>
 * Enumeration of Cron fields.
 */
public enum CronField {
	SECOND(0, 59), 
	MINUTE(0, 59), 
	HOUR(0, 23), 
	DAY_OF_MONTH(1, 31),
	MONTH(1, 12, "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"), 
	DAY_OF_WEEK(1, 7, "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"), 
	YEAR(1970, 2099);
	
	private int minValue;
	private int maxValue;
	private String[] aliases;

	/**
	 * With no aliases the varargs array is empty, not null; a non-empty one must name every value
	 * in the range.
	 */
	private CronField(int minValue, int maxValue, String... aliases) {
		if (minValue > maxValue) {
			throw new IllegalArgumentException("minValue(" + minValue + ") > maxValue(" + minValue + ")");
		}
		if (aliases != null && aliases.length != 0 && aliases.length != (maxValue - minValue + 1)) {
			throw new IllegalArgumentException("Specify aliases for all possible values: " + aliases);
		}
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.aliases = aliases;
	}

	public int getIndex() {
		return minValue + ordinal();
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}
	
	public String[] getAliases()
	{
		return aliases == null ? null : aliases.clone();
	}

	/**
	 * An alias match is exact and case-sensitive and maps index i to minValue + i, so "MAR" gives
	 * 3 and "SUN" gives 1. Other text must parse as an integer within range, and either failure
	 * throws IllegalArgumentException.
	 */
	public int parseValue(String value) throws IllegalArgumentException {
		if (aliases != null) {
			int aliasIndex = -1;
			for (int i = 0; i < aliases.length; i++) {
				if (aliases[i].equals(value)) {
					aliasIndex = i;
					break;
				}
			}
			if (aliasIndex >= 0) {
				// aliases start at the field's minimum value
				return aliasIndex + minValue;
			}
		}
		int intValue;
		try {
			intValue = Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException(ex);
		}
		if (intValue < minValue || intValue > maxValue) {
			throw new IllegalArgumentException("Value (" + intValue + ") isn't in range (" + minValue + ", " + maxValue + ")");
		}
		return intValue;
	}

	/**
	 * YEAR, the last constant, gives null because 7 < 6 + 2.
	 */
	public CronField nextField() {
		if (CronField.values().length < ordinal() + 2) {
			return null;
		}
		return CronField.values()[ordinal() + 1];
	}
}
