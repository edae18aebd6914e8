package com.renretec.linkserver.scheduler.cronparser;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Parser of cron expressions. Parses string cron representation and creates
 * an {@link Expression} object.<br>
 * <br>
 * Format of string expression:<br>
 * <br>
 * <code>seconds minutes hours day_of_month month day_of_week year</code>
 */
public abstract class Parser {
    
    /**
     * Parses cron string representation.
     * @throws IllegalArgumentException is string representation isn't valid.
     */
    public static Expression parse(String cronString) {
        // Upper-casing lets aliases like "jan" match, because CronField compares aliases exactly.
        cronString = cronString.toUpperCase(Locale.ENGLISH);
        
        Expression expr = new Expression();
        
        // Fields are split on spaces and tabs, so repeated blanks don't produce empty fields.
        StringTokenizer st = new StringTokenizer(cronString, " \t");
        
        CronField field = CronField.SECOND;
        
        // Fewer than seven tokens are allowed, and the fields that are not given stay null.
        while (st.hasMoreTokens()) {
            if (field == null) {
                throw new IllegalStateException("Field count is too large: " + cronString);
            }
            String expressionList = st.nextToken();
            List<ExpressionListEntry> list = parseExpressionList(expressionList, field);
            
            expr.setExpressionField(field, list);
            
            field = field.nextField();
        }
        
        return expr;
    }
    
    /**
     * Entries are separated by commas and each one is parsed by the parser for its field, so
     * "1,5-7" gives two entries.
     */
    public static List<ExpressionListEntry> parseExpressionList(String expressionList, CronField field) {
        List<ExpressionListEntry> list = new LinkedList<ExpressionListEntry>();
        StringTokenizer st = new StringTokenizer(expressionList, ExpressionListEntry.LIST_CHARACTER);
        while (st.hasMoreTokens()) {
            String entryText = st.nextToken();
            ExpressionListEntry entry;
            switch (field) {
                case DAY_OF_MONTH:
                    entry = Parser.parseDayOfMonthListEntry(entryText, field);
                    break;
                case DAY_OF_WEEK:
                    entry = Parser.parseDayOfWeekListEntry(entryText, field);
                    break;
                default:
                    entry = Parser.parseExpressionListEntry(entryText, field);
                    break;
            }
            list.add(entry);
        }
        return list;
    }
    
    /**
     * Parses a single string entry of a list of entries.<br>
     * <br>
     * Complex expression can have values which is split by ','. Such values are
     * parsed by this method to ExpressionListEntry objects.
     */
    public static ExpressionListEntry parseExpressionListEntry(String listEntry, CronField field) {
        ExpressionListEntry entry = new ExpressionListEntry();
        return parseEntry(listEntry, field, entry);
    }
    
    /**
     * Parses a single string entry of a list of day of month entries.<br>
     * <br>
     * Handles day of month special syntax values ('?', 'L' and 'W').<br>
     * <br>
     * Complex expression can have values which is split by ','. Such values are
     * parsed by this method to DayOfMonthListEntry objects.
     */
    public static DayOfMonthListEntry parseDayOfMonthListEntry(String listEntry, CronField field) {
        DayOfMonthListEntry entry = new DayOfMonthListEntry();
        
        if (DayOfMonthListEntry.NOT_SPECIFIED_CHARACTER.equals(listEntry)) {
            entry.setNotSpecified(true);
            return entry;
        }
        // Any "L" in the text sets the last flag, and then every "L" is removed before the number
        // is parsed.
        if (listEntry.contains(DayOfMonthListEntry.LAST_FLAG_CHARACTER)) {
            entry.setLast(true);
            listEntry = listEntry.replace(DayOfMonthListEntry.LAST_FLAG_CHARACTER, "");
        }
        // The weekday flag is set only by a trailing "W", for example "15W" gives 15 with the
        // flag.
        if (listEntry.endsWith(DayOfMonthListEntry.WEEKDAY_FLAG_CHARACTER)) {
            entry.setWeekDay(true);
            listEntry = listEntry.replace(DayOfMonthListEntry.WEEKDAY_FLAG_CHARACTER, "");
        }
        return (DayOfMonthListEntry) parseEntry(listEntry, field, entry);
    }
    
    /**
     * Parses a single string entry of a list of day of week entries.<br>
     * <br>
     * Handles day of week special syntax values ('?', 'L' and '#').<br>
     * <br>
     * Complex expression can have values which is split by ','. Such values are
     * parsed by this method to DayOfWeekListEntry objects.
     */
    public static DayOfWeekListEntry parseDayOfWeekListEntry(String listEntry, CronField field) {
        DayOfWeekListEntry entry = new DayOfWeekListEntry();
        
        if (DayOfWeekListEntry.NOT_SPECIFIED_CHARACTER.equals(listEntry)) {
            entry.setNotSpecified(true);
            return entry;
        }
        if (listEntry.contains(DayOfWeekListEntry.LAST_FLAG_CHARACTER)) {
            entry.setLast(true);
            listEntry = listEntry.replace(DayOfWeekListEntry.LAST_FLAG_CHARACTER, "");
        }
        // The text after "#" is parsed as a DAY_OF_WEEK value, so the count must be between 1 and
        // 7.
        if (listEntry.contains(DayOfWeekListEntry.COUNT_CHARACTER)) {
            String count = listEntry.substring(listEntry.indexOf(DayOfWeekListEntry.COUNT_CHARACTER) + 1);
            listEntry = listEntry.substring(0, listEntry.indexOf(DayOfWeekListEntry.COUNT_CHARACTER));
            entry.setCount(field.parseValue(count));
        }
        
        return (DayOfWeekListEntry) parseEntry(listEntry, field, entry);
    }
    
    private static ExpressionListEntry parseEntry(String listEntry, CronField field, ExpressionListEntry entry)
            throws IllegalArgumentException {
        // Empty text, such as "L" after the flag is removed, leaves the value null, and the entry
        // prints as a bare flag.
        if (listEntry == null || listEntry.length() == 0) {
            return entry;
        }
        if (ExpressionListEntry.ALL_CHARACTER.equals(listEntry)) {
            return entry;
        }
        
        String increment = null;
        // The increment is split off first, so "0-30/5" becomes the range "0-30" with step 5.
        if (listEntry.contains(ExpressionListEntry.INCREMENT_CHARACTER)) {
            increment = listEntry.substring(
                    listEntry.indexOf(ExpressionListEntry.INCREMENT_CHARACTER) + ExpressionListEntry.INCREMENT_CHARACTER
                            .length());
            listEntry = listEntry.substring(0, listEntry.indexOf(ExpressionListEntry.INCREMENT_CHARACTER));
        }
        
        String value, endValue = null;
        if (listEntry.contains(ExpressionListEntry.RANGE_CHARACTER)) {
            value = listEntry.substring(0, listEntry.indexOf(ExpressionListEntry.RANGE_CHARACTER));
            // This works because both separators are one character long, so the offset is 1.
            endValue = listEntry.substring(listEntry.indexOf(ExpressionListEntry.RANGE_CHARACTER) + ExpressionListEntry.INCREMENT_CHARACTER
                    .length());
        } else {
            value = listEntry;
        }
        
        entry.setValue(field.parseValue(value));
        if (endValue != null) {
            entry.setEndValue(field.parseValue(endValue));
        }
        if (increment != null) {
            // The increment is checked against the field's range, so a step outside that range,
            // such as 0 for a day of the month, is rejected.
            entry.setIncrement(field.parseValue(increment));
        }
        
        return entry;
    }
}
