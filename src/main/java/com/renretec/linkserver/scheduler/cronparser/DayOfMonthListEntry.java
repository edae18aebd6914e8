package com.renretec.linkserver.scheduler.cronparser;

/**
 * Single entry of the day of month field in the Cron expression. Supports
 * wildcards, range and incremental values (*, 1-5, 1/3, etc)
 */
public class DayOfMonthListEntry extends ExpressionListEntry {
    
    public static final String NOT_SPECIFIED_CHARACTER = "?";
    public static final String LAST_FLAG_CHARACTER = "L";
    public static final String WEEKDAY_FLAG_CHARACTER = "W";
    
    private boolean last;
    private boolean weekDay;
    private boolean notSpecified;
    
    /**
     * All flags start false, so a new entry with no value prints as "*".
     */
    public DayOfMonthListEntry() {
    }
    
    /**
     * Changes the last flag. Switches off notSpecified flag.
     */
    public void setLast(boolean last) {
        this.last = last;
        this.notSpecified = false;
    }
    
    /**
     * Changes the weekDay flag. Switches off notSpecified flag.
     */
    public void setWeekDay(boolean weekDay) {
        this.weekDay = weekDay;
        this.notSpecified = false;
    }
    
    /**
     * Changes the notSpecified flag. Switches off weekDay flag and last flag.
     */
    public void setNotSpecified(boolean notSpecified) {
        this.notSpecified = notSpecified;
        this.weekDay = false;
        this.last = false;
    }
    
    public boolean isLast() {
        return last;
    }
    
    public boolean isWeekDay() {
        return weekDay;
    }
    
    public boolean isNotSpecified() {
        return notSpecified;
    }
    
    @Override
    public String toString() {
        if (notSpecified) {
            return NOT_SPECIFIED_CHARACTER;
        }
        // An empty base string also maps to "?", so an entry never renders as an empty field.
        StringBuffer s = new StringBuffer(super.toString());
        if (s.length() == 0) {
            return NOT_SPECIFIED_CHARACTER;
        }
        if (last) {
            // A bare "*" is dropped before a flag, so an entry with no value and the last flag
            // gives "L" and not "*L".
            if (s.toString().equals(ALL_CHARACTER)) {
                s.deleteCharAt(0);
            }
            s.append(LAST_FLAG_CHARACTER);
        }
        // Both flags can be set together; for example day 15 with both gives "15LW".
        if (weekDay) {
            if (s.toString().equals(ALL_CHARACTER)) {
                s.deleteCharAt(0);
            }
            s.append(WEEKDAY_FLAG_CHARACTER);
        }
        return s.toString();
    }
}
