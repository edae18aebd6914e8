package com.renretec.linkserver.scheduler.cronparser;

/**
 * Single entry of a field in the CRON expression. Supports wildcards, range
 * and incremental values (*, 1-5, 1/3, etc)
 */
public class ExpressionListEntry {
    
    /**
     * Wildcard character
     */
    public static final String ALL_CHARACTER = "*";
    
    /**
     * List separator character
     */
    public static final String LIST_CHARACTER = ",";
    
    /**
     * Range separator character
     */
    public static final String RANGE_CHARACTER = "-";
    
    /**
     * Increment separator character
     */
    public static final String INCREMENT_CHARACTER = "/";
    
    private Integer value;
    private Integer endValue;
    private Integer increment;
    
    public Integer getValue() {
        return value;
    }
    
    public Integer getEndValue() {
        return endValue;
    }
    
    /**
     * An entry is a range only when an end value is set; a single value leaves it null.
     */
    public boolean isRange() {
        if (endValue != null) {
            return true;
        }
        return false;
    }
    
    public Integer getIncrement() {
        return increment;
    }
    
    /**
     * Changes the value.
     * @throws IllegalArgumentException if endValue <= value
     */
    public void setValue(Integer value) {
        // The end must be strictly greater, so a range such as 5-5 or 7-3 is rejected in either
        // setter order.
        if (endValue != null && value != null && endValue <= value) {
            throw new IllegalArgumentException("value is >= endValue");
        }
        
        this.value = value;
    }
    
    /**
     * Changes the end value.
     * @throws IllegalArgumentException if endValue <= value
     */
    public void setEndValue(Integer endValue) {
        if (endValue != null && value != null && endValue <= value) {
            throw new IllegalArgumentException("endValue is <= value");
        }
        
        this.endValue = endValue;
    }
    
    /**
     * Changes the increment.
     */
    public void setIncrement(Integer increment) {
        this.increment = increment;
    }
    
    @Override
    public String toString() {
        // A null value always prints "*", even when an end value or an increment is set.
        if (value == null) {
            return ALL_CHARACTER;
        }
        StringBuffer s = new StringBuffer();
        s.append(value);
        if (endValue != null) {
            s.append(RANGE_CHARACTER);
            s.append(endValue);
        }
        if (increment != null) {
            s.append(INCREMENT_CHARACTER);
            s.append(increment);
        }
        return s.toString();
    }
}
