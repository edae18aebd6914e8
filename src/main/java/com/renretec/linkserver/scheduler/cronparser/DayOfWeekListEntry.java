package com.renretec.linkserver.scheduler.cronparser;

/**
 * Single entry of the day of week field in the Cron expression.<br><br>
 * Supports wildcards, range and incremental values (*, 1-5, 1/3, etc)
 */
public class DayOfWeekListEntry extends ExpressionListEntry {
    
    public static final String NOT_SPECIFIED_CHARACTER = "?";
    public static final String LAST_FLAG_CHARACTER = "L";
    public static final String COUNT_CHARACTER = "#";
    
    private boolean last;
    private Integer count;
    private boolean notSpecified;
    
    /**
     * Count starts null and flags start false, so a new entry prints as "*".
     */
    public DayOfWeekListEntry() {
    }
    
    /**
     * Changes the last flag. Switches off notSpecified flag.
     */
    public void setLast(boolean last) {
        this.last = last;
        this.notSpecified = false;
    }
    
    /**
     * Changes the count value. Switches off notSpecified flag.
     */
    public void setCount(Integer count) {
        this.count = count;
        this.notSpecified = false;
    }
    
    /**
     * Changes the notSpecified flag. Switches off count value and last flag.
     */
    public void setNotSpecified(boolean notSpecified) {
        this.notSpecified = notSpecified;
        this.count = null;
        this.last = false;
    }
    
    public boolean isLast() {
        return last;
    }
    
    public Integer getCount() {
        return count;
    }
    
    public boolean isNotSpecified() {
        return notSpecified;
    }
    
    @Override
    public String toString() {
        if (notSpecified) {
            return NOT_SPECIFIED_CHARACTER;
        }
        // An empty base string maps to "?", so the field is never left blank.
        StringBuffer s = new StringBuffer(super.toString());
        if (s.length() == 0) {
            return NOT_SPECIFIED_CHARACTER;
        }
        if (last) {
            // The wildcard is dropped before "L", so an entry with no value prints as "L".
            if (s.toString().equals(ALL_CHARACTER)) {
                s.deleteCharAt(0);
            }
            s.append(LAST_FLAG_CHARACTER);
        }
        // Count is added after the value, for example day 6 with count 3 gives "6#3".
        if (count != null) {
            s.append(COUNT_CHARACTER);
            s.append(count);
        }
        return s.toString();
    }
}
