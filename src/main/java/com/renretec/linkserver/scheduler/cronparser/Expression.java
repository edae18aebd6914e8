/*
 * Holds the seven cron fields as lists of entries and renders them in the order seconds, minutes,
 * hours, day of month, month, day of week, year. Fields are set one at a time, or by CronField
 * through setExpressionField, which Parser calls as it walks the tokens. toString joins each
 * list's entries with commas and puts "*" or "?" in place of fields that are null or empty.
 */
package com.renretec.linkserver.scheduler.cronparser;

import java.util.List;

/**
 * Encapsulates a single CRON value.
 */
public class Expression {
    
    /**
     * Lists are stored exactly as passed to the setters; a null or empty list means the field is
     * unset.
     */
    private List<ExpressionListEntry> seconds;
    private List<ExpressionListEntry> minutes;
    private List<ExpressionListEntry> hours;
    private List<DayOfMonthListEntry> daysOfMonths;
    private List<ExpressionListEntry> months;
    private List<DayOfWeekListEntry> daysOfWeek;
    private List<ExpressionListEntry> years;
    
    /**
     * Sets a field of the expression.
     * @param field enumeration object.
     * @param value a field value to set.
     * @throws IllegalArgumentException if the field is unsupported.
     */
    @SuppressWarnings("unchecked")
    public void setExpressionField(CronField field, List<ExpressionListEntry> value) {
        // DAY_OF_MONTH and DAY_OF_WEEK values are cast through a raw List. Callers must pass
        // DayOfMonthListEntry or DayOfWeekListEntry elements for these fields, or the typed
        // getters will hold the wrong element types.
        switch (field) {
            case SECOND:
                setSeconds(value);
                break;
            case MINUTE:
                setMinutes(value);
                break;
            case HOUR:
                setHours(value);
                break;
            case DAY_OF_MONTH:
                setDaysOfMonths((List) value);
                break;
            case MONTH:
                setMonths(value);
                break;
            case DAY_OF_WEEK:
                setDaysOfWeek((List) value);
                break;
            case YEAR:
                setYears(value);
                break;
            default:
                throw new IllegalArgumentException("Unsupported CRON field index: " + field);
        }
    }
    
    public void setSeconds(List<ExpressionListEntry> seconds) {
        this.seconds = seconds;
    }
    
    public void setMinutes(List<ExpressionListEntry> minutes) {
        this.minutes = minutes;
    }
    
    public void setHours(List<ExpressionListEntry> hours) {
        this.hours = hours;
    }
    
    public void setDaysOfMonths(List<DayOfMonthListEntry> daysOfMonths) {
        this.daysOfMonths = daysOfMonths;
    }
    
    public void setMonths(List<ExpressionListEntry> months) {
        this.months = months;
    }
    
    public void setDaysOfWeek(List<DayOfWeekListEntry> daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }
    
    public void setYears(List<ExpressionListEntry> years) {
        this.years = years;
    }
    
    public List<ExpressionListEntry> getSeconds() {
        return seconds;
    }
    
    public List<ExpressionListEntry> getMinutes() {
        return minutes;
    }
    
    public List<ExpressionListEntry> getHours() {
        return hours;
    }
    
    public List<DayOfMonthListEntry> getDaysOfMonths() {
        return daysOfMonths;
    }
    
    public List<ExpressionListEntry> getMonths() {
        return months;
    }
    
    public List<DayOfWeekListEntry> getDaysOfWeek() {
        return daysOfWeek;
    }
    
    public List<ExpressionListEntry> getYears() {
        return years;
    }
    
    @Override
    public String toString() {
        // Unset day fields become "?" and other unset fields become "*". For example, setting only
        // hours to [10] gives "* * 10 ? * ? *".
        String s = new StringBuilder(trimSpecial(seconds)).append(" ").append(trimSpecial(minutes)).append(" ").append(
                trimSpecial(hours)).append(" ").append(trimSpecial(daysOfMonths, "?")).append(" ").append(
                        trimSpecial(months)).append(" ").append(trimSpecial(daysOfWeek, "?")).append(" ").append(
                                trimSpecial(years)).toString();
        
        return s.trim();
    }
    
    private String trimSpecial(List s) {
        return trimSpecial(s, "*");
    }
    
    /**
     * Relies on List.toString producing "[a, b]": stripping the brackets and spaces turns entries
     * 2005 and 2009 into "2005,2009". Any space inside an entry's own text is removed as well.
     */
    private String trimSpecial(List s, String emptyChar) {
        if (s == null || s.isEmpty()) {
            return emptyChar;
        }
        return s.toString().replace("]", "").replace("[", "").replace(" ", "");
    }
}
