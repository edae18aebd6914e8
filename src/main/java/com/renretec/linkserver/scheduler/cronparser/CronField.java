/*
 * Defines the seven cron fields in the order they appear in an expression string, each with an
 * inclusive value range and, for months and days of week, name aliases. parseValue turns one token
 * into an int by trying an alias first, then a decimal number checked against the range. nextField
 * steps through the fields in declaration order, which Parser uses to assign successive tokens.
 */
package com.renretec.linkserver.scheduler.cronparser;

/**
 * Enumerates possible cron fields.
 */
public enum CronField {
    
    /**
     * Declaration order is the field order of an expression string, and nextField depends on it.
     * Aliases, when given, must cover every value in the range, so MONTH has 12 names and
     * DAY_OF_WEEK has 7.
     */
    SECOND(0, 59), MINUTE(0, 59), HOUR(0, 23), DAY_OF_MONTH(1, 31), MONTH(1, 12, "JAN", "FEB", "MAR", "APR", "MAY",
            "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"), DAY_OF_WEEK(1, 7, "SUN", "MON", "TUE", "WED", "THU", "FRI",
                    "SAT"), YEAR(1970, 2099);
            
    private int minValue;
    private int maxValue;
    private String[] aliases;
    
    private CronField(int minValue, int maxValue, String... aliases) {
        if (minValue > maxValue) {
            throw new IllegalArgumentException("minValue(" + minValue + ") > maxValue(" + minValue + ")");
        }
        
        // When no aliases are passed, the varargs array is empty rather than null, so the count
        // check is skipped and the empty array is stored.
        if (aliases != null && aliases.length != 0) {
            if (aliases.length != maxValue - minValue + 1) {
                throw new IllegalArgumentException("Specify aliases for all possible values: " + aliases);
            }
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
    
    public String[] getAliases() {
        return aliases == null ? null : aliases.clone();
    }
    
    /**
     * Parses the string representation to integer form.
     * @throws IllegalArgumentException if the string representation can't be
     * parsed or is out of allowed range.
     * @return parsed integer value.
     */
    public int parseValue(String value) throws IllegalArgumentException {
        if (aliases != null) {
            int aliasIndex = -1;
            for (int i = 0; i < aliases.length; i++) {
                // Matching is case-sensitive; Parser.parse upper-cases the whole string first, so
                // lower-case names such as "jan" still match.
                if (aliases[i].equals(value)) {
                    aliasIndex = i;
                    break;
                }
            }
            // Example: "MAR" is at index 2, so it parses as 1 + 2 = 3.
            if (aliasIndex >= 0) {
                // aliases cover the range starting at minValue
                return minValue + aliasIndex;
            }
        }
        int intValue;
        try {
            intValue = Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            // Text that is neither an alias nor a number, such as "FOO" for MONTH, surfaces as an
            // IllegalArgumentException that wraps the NumberFormatException.
            throw new IllegalArgumentException(ex);
        }
        if (intValue < minValue || intValue > maxValue) {
            throw new IllegalArgumentException(
                    "Value (" + intValue + ") isn't in range (" + minValue + ", " + maxValue + ")");
        }
        return intValue;
    }
    
    public CronField nextField() {
        // Returns null after YEAR: there are 7 values and YEAR's ordinal is 6, so 7 < 8.
        if (CronField.values().length < ordinal() + 2) {
            return null;
        }
        return CronField.values()[ordinal() + 1];
    }
}
