package com.renretec.linkserver.plugin.context.jobs.cronparser;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Parses a cron expression.
 * <p/>
 * <pre>
 *  Fields		Allowed Values		Allowed Special Characters		Remarks
 *  ------		--------------		--------------------------		-------
 *  Seconds		0-59				, - * /							-
 *  Minutes		0-59				, - * /							-
 *  Hours		0-23				, - * /							-
 *  Day of Month	1-31			, - * ? / L W					-
 *  Month		1-12 or JAN-DEC			, - * /							-
 *  Day of Week		1-7 or SUN-SAT		, - * ? / L #					-
 *  Year		1970-2099			, - * /							Optional
 * </pre>
 */
public abstract class Parser
{
  
  /**
   * Create an Expression from cron string.
   * 
   * @param cronString cron expression.
   * @return a new cron expression.
   */
  public static Expression parse(String cronString)
  {
    // convert cron to upper case to make it easier to match days and months.
    cronString = cronString.toUpperCase(Locale.ENGLISH);
    
    // Create expression to hold parsed cron, e.g. min, hour, days of month etc...
    Expression expr = new Expression();

    // Create a tokenizer to iterate through fields separated by spaces and tabs.
    StringTokenizer st = new StringTokenizer(cronString, " \t");
    
    // Fields are filled positionally, starting with seconds. Fewer tokens leave trailing fields
    // null, and they print as their placeholder.
    CronField field = CronField.SECOND;
    
    // iterate through each field building up the expression.
    while (st.hasMoreTokens())
    {
      // nextField evidently returns null after the last field, so a token beyond it is rejected
      // here.
      if (field == null)
      {
        throw new IllegalStateException("Field count is too large: " + cronString);
      }
      
      // get field token block.
      String expressionList = st.nextToken();
      
      // create an expression list for each token in block
      List<ExpressionListEntry> list = parseExpressionList(expressionList, field);
      
      expr.setExpressionField(field, list);
      
      field = field.nextField();
    }
    
    return expr;
  }
  
  /**
   * Create an expression list from a string.
   * 
   * @param expressionList comma separated list of entries.
   * @param field field type.
   * @return the list of expressions for the field.
   */
  public static List<ExpressionListEntry> parseExpressionList(String expressionList, CronField field)
  {
    List<ExpressionListEntry> list = new LinkedList<ExpressionListEntry>();
    
    // Commas split the entries. Empty pieces such as in "1,,2" are skipped by StringTokenizer.
    StringTokenizer st = new StringTokenizer(expressionList, ExpressionListEntry.LIST_CHARACTER);
    
    // For each entry in the list, create an entry object.
    while (st.hasMoreTokens())
    {
      String entryText = st.nextToken();
      ExpressionListEntry entry;
      switch (field)
      {
        case DAY_OF_MONTH:
          entry = parseDayOfMonthListEntry(entryText, field);
          break;
        case DAY_OF_WEEK:
          entry = parseDayOfWeekListEntry(entryText, field);
          break;
        default:
          entry = parseExpressionListEntry(entryText, field);
          break;
      }
      list.add(entry);
    }
    
    return list;
  }

  /**
   * Parse an expression entry string.
   * 
   * @param listEntry entry string.
   * @param field field
   * @return a expression list entry.
   */
  public static ExpressionListEntry parseExpressionListEntry(String listEntry, CronField field)
  {
    ExpressionListEntry entry = new ExpressionListEntry();
    return parseEntry(listEntry, field, entry);
  }
  
  /**
   * Parse and set values for a DayOfMonthListEntry.
   * 
   * @param listEntry entry text.
   * @param field field type.
   * @return a new entry.
   */
  public static DayOfMonthListEntry parseDayOfMonthListEntry(String listEntry, CronField field)
  {
    DayOfMonthListEntry entry = new DayOfMonthListEntry();
    
    // day of month can have ? meaning no specific value
    if ("?".equals(listEntry))
    {
      entry.setNotSpecified(true);
      return entry;
    }
    
    // Any "L" anywhere sets last and is removed. "L" alone leaves an empty string, which
    // parseEntry returns with no value.
    if (listEntry.contains("L"))
    {
      entry.setLast(true);
      listEntry = listEntry.replace("L", "");
    }
    
    // Only a trailing "W" is detected, but every "W" in the entry is removed.
    if (listEntry.endsWith("W"))
    {
      entry.setWeekDay(true);
      listEntry = listEntry.replace("W", "");
    }
    
    return (DayOfMonthListEntry)parseEntry(listEntry, field, entry);
  }
  
  /**
   * Parse and set values for a DayOfWeekListEntry.
   * 
   * @param listEntry entry text.
   * @param field field type.
   * @return a new entry.
   */
  public static DayOfWeekListEntry parseDayOfWeekListEntry(String listEntry, CronField field)
  {
    DayOfWeekListEntry entry = new DayOfWeekListEntry();

    // day of week can have ? as no specific value
    if (DayOfWeekListEntry.NOT_SPECIFIED_CHARACTER.equals(listEntry))
    {
      entry.setNotSpecified(true);
      return entry;
    }
    
    // The "L" is stripped before "#" is handled, so "6L" parses as value 6 with the last flag.
    if (listEntry.contains(DayOfWeekListEntry.LAST_FLAG_CHARACTER))
    {
      entry.setLast(true);
      listEntry = listEntry.replace(DayOfWeekListEntry.LAST_FLAG_CHARACTER, "");
    }
    
    if ((listEntry.contains(DayOfWeekListEntry.COUNT_CHARACTER)))
    {
      // With "6#3", the text after "#" (3) becomes the count and the text before it (6) is parsed
      // as the day.
      String count = listEntry.substring(listEntry.indexOf(DayOfWeekListEntry.COUNT_CHARACTER) + 1);
      listEntry = listEntry.substring(0, listEntry.indexOf(DayOfWeekListEntry.COUNT_CHARACTER));
      entry.setCount(field.parseValue(count));
    }
    
    return (DayOfWeekListEntry)parseEntry(listEntry, field, entry);
  }
  
  /**
   * Parse an entry text.
   * 
   * @param listEntry entry text
   * @param field field type.
   * @param entry new entry object.
   * @return the given entry with its values set.
   * @throws IllegalArgumentException if an invalid format is provided.
   */
  private static ExpressionListEntry parseEntry(String listEntry, CronField field, ExpressionListEntry entry) throws IllegalArgumentException
  {
    // An empty entry, for example after removing "L", leaves value null, and it then prints as
    // "*".
    if (listEntry == null || listEntry.length() == 0)
    {
      return entry;
    }
    
    // '*' represents all values
    if (ExpressionListEntry.ALL_CHARACTER.equals(listEntry))
    {
      return entry;
    }
    
    String increment = null;
    // The increment is split off first, so "0-5/2" parses as range 0-5 with step 2.
    if (listEntry.contains(ExpressionListEntry.INCREMENT_CHARACTER))
    {
      increment = listEntry.substring(listEntry.indexOf(ExpressionListEntry.INCREMENT_CHARACTER)
              + ExpressionListEntry.INCREMENT_CHARACTER.length());
      listEntry = listEntry.substring(0, listEntry.indexOf(ExpressionListEntry.INCREMENT_CHARACTER));
    }
    
    String endValue = null;
    String value;
    if (listEntry.contains(ExpressionListEntry.RANGE_CHARACTER))
    {
      value = listEntry.substring(0, listEntry.indexOf(ExpressionListEntry.RANGE_CHARACTER));
      // This skips a single character after "-". It reuses the length of "/", which is 1, the same
      // as the length of "-".
      endValue = listEntry.substring(listEntry.indexOf(ExpressionListEntry.RANGE_CHARACTER) + ExpressionListEntry.INCREMENT_CHARACTER.length());
    } else
    {
      value = listEntry;
    }

    // setValue runs before setEndValue, so the value-below-endValue check applies to the end
    // bound.
    entry.setValue(field.parseValue(value));
    if (endValue != null)
    {
      entry.setEndValue(field.parseValue(endValue));
    }

    if (increment != null)
    {
      // The step is parsed with the field's value rules, so names like JAN are also accepted here.
      entry.setIncrement(field.parseValue(increment));
    }
    
    return entry;
  }
}
