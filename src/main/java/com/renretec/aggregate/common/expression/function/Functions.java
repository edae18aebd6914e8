/*
 * Builds the table of built-in expression functions once, at class load, and hands it out
 * read-only through getDefaultFunctions(). Each entry is an AbstractFunction subclass whose
 * execute() reads its arguments through shared helpers. These helpers treat a missing trailing
 * argument as null and turn an unreadable value into an EvaluationException that names its 1-based
 * position. Most functions pass null on as a null or neutral result rather than failing.
 * Table-walking functions point the evaluator's default resolver at the table and at each row in
 * turn, then restore it. Context functions resolve paths through that same resolver's context
 * manager, default context and caller controller.
 */
package com.renretec.aggregate.common.expression.function;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.ColorFieldFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.expression.EvaluationEnvironment;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.expression.Function;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import com.renretec.aggregate.common.expression.util.Tracer;
import com.renretec.aggregate.common.expression.util.TracerManager;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.TimeHelper;
import com.renretec.aggregate.common.util.Util;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The standard functions of the expression language, by group. Functions that walk a table
 * (filter, aggregate, print, addColumns) evaluate their expression once per row, with the table as
 * default table and the row as default row; aggregate keeps the value so far in {env/previous}.
 */
public class Functions
{
  /**
   * Category labels handed to each function's constructor; they only group functions for listing
   * and play no part in evaluation.
   */
  public static final String GROUP_NUMBER_PROCESSING = "Number Processing";
  public static final String GROUP_STRING_PROCESSING = "String Processing";
  public static final String GROUP_DATE_TIME_PROCESSING = "Date/Time Processing";
  public static final String GROUP_TYPE_CONVERSION = "Type Conversion";
  public static final String GROUP_COLOR_PROCESSING = "Color Processing";
  public static final String GROUP_DATA_TABLE_PROCESSING = "Data Table Processing";
  public static final String GROUP_CONTEXT_RELATED = "Context Related";
  public static final String GROUP_OTHER = "Other";
  public static final String GROUP_SYSTEM = "System";
  
  /** Name of the single field of the tables that split() makes, unless another is given. */
  public static final String SPLIT_FIELD = "element";
  
  /**
   * Keyed by the name an expression calls. register() uses put, so a duplicate name would replace
   * the earlier function; no name is registered twice in this class.
   */
  private static final Map<String, Function> DEFAULT_FUNCTIONS = new HashMap<String, Function>();
  
  public static Map<String, Function> getDefaultFunctions()
  {
    // A read-only view of the map itself rather than a copy, so callers cannot add or remove
    // functions through it.
    return Collections.unmodifiableMap(DEFAULT_FUNCTIONS);
  }
  
  private static void register(String name, Function function)
  {
    DEFAULT_FUNCTIONS.put(name, function);
  }
  
  /**
   * Static initializers run in source order, so DEFAULT_FUNCTIONS must be declared above this
   * block. TIME_HELPER_UNITS is declared below it, which works only because it is read when
   * dateAdd executes, not while functions are registered.
   */
  static
  {
    registerNumberFunctions();
    registerStringFunctions();
    registerDateFunctions();
    registerConversionFunctions();
    registerColorFunctions();
    registerTableFunctions();
    registerContextFunctions();
    registerOtherFunctions();
  }
  
  // Parameter access
  
  private static Object param(Object[] params, int index)
  {
    // A missing trailing parameter reads as null, so every helper treats an omitted optional
    // argument and an explicit null the same way.
    return index < params.length ? params[index] : null;
  }
  
  private static String string(Object[] params, int index)
  {
    Object value = param(params, index);
    // Any object converts through toString(), so the number 1234 reads as "1234".
    return value != null ? value.toString() : null;
  }
  
  private static Number number(Object[] params, int index) throws EvaluationException
  {
    Object value = param(params, index);
    
    if (value == null)
    {
      return null;
    }
    // A date counts as its epoch milliseconds, so the number comparisons and conversions work on
    // dates too: gt(a, b) with two dates compares the instants.
    if (value instanceof Date)
    {
      return ((Date) value).getTime();
    }
    
    try
    {
      // A conversion failure becomes an EvaluationException naming the 1-based position: a bad
      // third argument gives 'Parameter 3 is not a number'.
      return Util.convertToNumber(value, true, true);
    }
    catch (IllegalArgumentException ex)
    {
      throw new EvaluationException("Parameter " + (index + 1) + " is not a number: " + value);
    }
  }
  
  private static Number requiredNumber(Object[] params, int index) throws EvaluationException
  {
    // For arguments where null has no sensible result: a null or missing value becomes an error,
    // so pow(2, null) fails with 'Parameter 2 is null'.
    Number value = number(params, index);
    if (value == null)
    {
      throw new EvaluationException("Parameter " + (index + 1) + " is null");
    }
    return value;
  }
  
  private static Date date(Object[] params, int index) throws EvaluationException
  {
    Object value = param(params, index);
    
    if (value == null)
    {
      return null;
    }
    
    // A null input has already returned null above, so a null from the conversion here can only
    // mean the value could not be read as a date.
    Date date = Util.convertToDate(value, false, true);
    if (date == null)
    {
      throw new EvaluationException("Parameter " + (index + 1) + " is not a date: " + value);
    }
    return date;
  }
  
  private static DataTable table(Object[] params, int index) throws EvaluationException
  {
    Object value = param(params, index);
    
    // A null passes through so that each caller can choose its own empty result; any other
    // non-table value is rejected.
    if (value == null || value instanceof DataTable)
    {
      return (DataTable) value;
    }
    
    throw new EvaluationException("Parameter " + (index + 1) + " is not a data table: " + value);
  }
  
  private static boolean isIntegral(Number n)
  {
    // Float, Double and any other Number type count as non-integral and are handled as doubles.
    return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
  }
  
  private static int compare(Number a, Number b)
  {
    // Two integral values are compared as longs to stay exact past 2^53: 9007199254740993 and
    // 9007199254740992 are equal as doubles but not as longs.
    if (isIntegral(a) && isIntegral(b))
    {
      return Long.compare(a.longValue(), b.longValue());
    }
    // Double.compare orders NaN above every other value and -0.0 below 0.0, unlike the < operator.
    return Double.compare(a.doubleValue(), b.doubleValue());
  }
  
  // Number processing
  
  private static abstract class NumberComparison extends AbstractFunction
  {
    NumberComparison()
    {
      super(GROUP_NUMBER_PROCESSING, "Number first, Number second", "Boolean");
    }
    
    public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
    {
      checkParameters(2, parameters);
      Number a = number(parameters, 0);
      Number b = number(parameters, 1);
      // A null operand gives false rather than an error, so every comparison with a missing value
      // is false, le(null, null) included.
      return a != null && b != null && accept(compare(a, b));
    }
    
    /**
     * Receives the result of compare(): negative, zero or positive, as in Comparator.
     */
    abstract boolean accept(int comparison);
  }
  
  private static abstract class DoubleFunction extends AbstractFunction
  {
    DoubleFunction()
    {
      super(GROUP_NUMBER_PROCESSING, "Number number", "Double");
    }
    
    public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
    {
      checkParameters(1, parameters);
      Number n = number(parameters, 0);
      // The number is widened to double before apply(), and null in gives null out. Out-of-domain
      // input is not an error: sqrt(-1) gives NaN and log(0) gives negative infinity.
      return n != null ? apply(n.doubleValue()) : null;
    }
    
    abstract double apply(double value);
  }
  
  private static void registerNumberFunctions()
  {
    register("abs", new AbstractFunction(GROUP_NUMBER_PROCESSING, "Number number", "Number")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        Number n = number(parameters, 0);
        if (n == null)
        {
          return null;
        }
        if (isIntegral(n))
        {
          // Integral input keeps an integral type. Long stays Long; Integer, Short and Byte all
          // come back as Integer; any other number comes back as a Double, so abs(-2.5) gives 2.5.
          return n instanceof Long ? (Object) Math.abs(n.longValue()) : (Object) Math.abs(n.intValue());
        }
        return Math.abs(n.doubleValue());
      }
    });
    
    register("round", new AbstractFunction(GROUP_NUMBER_PROCESSING, "Number number", "Long")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        Number n = number(parameters, 0);
        // Integral input is only widened to long. Doubles go through Math.round, which rounds
        // halves upward, so 2.5 gives 3 and -2.5 gives -2.
        return n == null ? null : isIntegral(n) ? n.longValue() : Math.round(n.doubleValue());
      }
    });
    
    register("floor", new AbstractFunction(GROUP_NUMBER_PROCESSING, "Number number", "Long")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        Number n = number(parameters, 0);
        // Math.floor followed by a cast to long, so floor(-1.5) gives -2 and floor(1.9) gives 1.
        return n == null ? null : isIntegral(n) ? n.longValue() : (long) Math.floor(n.doubleValue());
      }
    });
    
    register("ceil", new AbstractFunction(GROUP_NUMBER_PROCESSING, "Number number", "Long")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        Number n = number(parameters, 0);
        // Math.ceil followed by a cast to long, so ceil(-1.5) gives -1 and ceil(1.2) gives 2.
        return n == null ? null : isIntegral(n) ? n.longValue() : (long) Math.ceil(n.doubleValue());
      }
    });
    
    register("max", new AbstractFunction(GROUP_NUMBER_PROCESSING, "Number first, Number second, ...", "Number")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        // Null parameters are skipped, and if all are null the result is null. On a tie the first
        // value is kept with its own type: max(2, 2.0) returns the Integer 2, because compare
        // gives 0 and does not replace it.
        checkParameters(1, parameters);
        Number res = null;
        for (int i = 0; i < parameters.length; i++)
        {
          Number n = number(parameters, i);
          if (n != null && (res == null || compare(n, res) > 0))
          {
            res = n;
          }
        }
        return res;
      }
    });
    
    register("min", new AbstractFunction(GROUP_NUMBER_PROCESSING, "Number first, Number second, ...", "Number")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        // The same walk with the opposite test: min(3, null, 1.5) skips the null and returns 1.5.
        checkParameters(1, parameters);
        Number res = null;
        for (int i = 0; i < parameters.length; i++)
        {
          Number n = number(parameters, i);
          if (n != null && (res == null || compare(n, res) < 0))
          {
            res = n;
          }
        }
        return res;
      }
    });
    
    register("pow", new AbstractFunction(GROUP_NUMBER_PROCESSING, "Number base, Number exponent", "Double")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(2, parameters);
        // Unlike the one-argument number functions, a null operand is an error here rather than a
        // null result.
        return Math.pow(requiredNumber(parameters, 0).doubleValue(), requiredNumber(parameters, 1).doubleValue());
      }
    });
    
    register("sqrt", new DoubleFunction()
    {
      double apply(double value)
      {
        return Math.sqrt(value);
      }
    });
    
    register("log", new DoubleFunction()
    {
      double apply(double value)
      {
        return Math.log(value);
      }
    });
    
    // The four comparisons share NumberComparison.execute and differ only in how they read the
    // sign from compare().
    register("gt", new NumberComparison()
    {
      boolean accept(int comparison)
      {
        return comparison > 0;
      }
    });
    
    register("ge", new NumberComparison()
    {
      boolean accept(int comparison)
      {
        return comparison >= 0;
      }
    });
    
    register("lt", new NumberComparison()
    {
      boolean accept(int comparison)
      {
        return comparison < 0;
      }
    });
    
    register("le", new NumberComparison()
    {
      boolean accept(int comparison)
      {
        return comparison <= 0;
      }
    });
  }
  
  // String processing
  
  private static void registerStringFunctions()
  {
    register("length", new AbstractFunction(GROUP_STRING_PROCESSING, "String string", "Integer")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        String s = string(parameters, 0);
        // Null counts as length 0 rather than null. Other values are measured by their toString(),
        // so length(1234) is 4.
        return s != null ? s.length() : 0;
      }
    });
    
    register("substring", new AbstractFunction(GROUP_STRING_PROCESSING, "String string, Integer beginIndex [, Integer endIndex]", "String")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(2, parameters);
        String s = string(parameters, 0);
        if (s == null)
        {
          return null;
        }
        // Indexes are clamped, not rejected: begin is held to [0, length] and end to [begin,
        // length]. So substring("abc", -2, 10) gives "abc" and substring("abc", 2, 1) gives an
        // empty string.
        int begin = Math.max(0, Math.min(s.length(), requiredNumber(parameters, 1).intValue()));
        // A missing or null endIndex means the end of the string; a present endIndex must read as
        // a number.
        int end = parameters.length > 2 && parameters[2] != null ? Math.max(begin, Math.min(s.length(), requiredNumber(parameters, 2).intValue())) : s.length();
        return s.substring(begin, end);
      }
    });
    
    register("index", new AbstractFunction(GROUP_STRING_PROCESSING, "String string, String substring [, Integer fromIndex]", "Integer")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(2, parameters);
        String s = string(parameters, 0);
        String sub = string(parameters, 1);
        if (s == null || sub == null)
        {
          // Returns -1, the same value String.indexOf uses for not found, so callers need only one
          // test.
          return -1;
        }
        // A fromIndex goes straight to String.indexOf, which treats a negative start as 0 and a
        // start past the end as not found. A null fromIndex that is passed explicitly fails in
        // requiredNumber.
        return parameters.length > 2 ? s.indexOf(sub, requiredNumber(parameters, 2).intValue()) : s.indexOf(sub);
      }
    });
    
    register("lastIndex", new AbstractFunction(GROUP_STRING_PROCESSING, "String string, String substring", "Integer")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(2, parameters);
        String s = string(parameters, 0);
        String sub = string(parameters, 1);
        return s == null || sub == null ? -1 : s.lastIndexOf(sub);
      }
    });
    
    register("contains", new AbstractFunction(GROUP_STRING_PROCESSING, "String string, String substring", "Boolean")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(2, parameters);
        String s = string(parameters, 0);
        String sub = string(parameters, 1);
        // Like startsWith and endsWith, this gives false rather than null when either side is
        // null.
        return s != null && sub != null && s.contains(sub);
      }
    });
    
    register("startsWith", new AbstractFunction(GROUP_STRING_PROCESSING, "String string, String prefix", "Boolean")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(2, parameters);
        String s = string(parameters, 0);
        String prefix = string(parameters, 1);
        return s != null && prefix != null && s.startsWith(prefix);
      }
    });
    
    register("endsWith", new AbstractFunction(GROUP_STRING_PROCESSING, "String string, String suffix", "Boolean")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(2, parameters);
        String s = string(parameters, 0);
        String suffix = string(parameters, 1);
        return s != null && suffix != null && s.endsWith(suffix);
      }
    });
    
    register("lower", new AbstractFunction(GROUP_STRING_PROCESSING, "String string", "String")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        String s = string(parameters, 0);
        return s != null ? s.toLowerCase() : null;
      }
    });
    
    register("upper", new AbstractFunction(GROUP_STRING_PROCESSING, "String string", "String")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        String s = string(parameters, 0);
        return s != null ? s.toUpperCase() : null;
      }
    });
    
    register("trim", new AbstractFunction(GROUP_STRING_PROCESSING, "String string", "String")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        String s = string(parameters, 0);
        return s != null ? s.trim() : null;
      }
    });
    
    register("replace", new AbstractFunction(GROUP_STRING_PROCESSING, "String string, String target, String replacement", "String")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(3, parameters);
        String s = string(parameters, 0);
        String target = string(parameters, 1);
        String replacement = string(parameters, 2);
        // A literal, non-regex replacement of every occurrence. A null target leaves the string
        // unchanged, and a null replacement deletes the target: replace("a-b-c", "-", null) gives
        // "abc".
        return s == null || target == null ? s : s.replace(target, replacement != null ? replacement : "");
      }
    });
    
    register("isLetter", new AbstractFunction(GROUP_STRING_PROCESSING, "String string", "Boolean")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        String s = string(parameters, 0);
        // Only the first character is tested, so isLetter("a1") is true; null or empty input gives
        // false.
        return s != null && s.length() > 0 && Character.isLetter(s.charAt(0));
      }
    });
    
    register("isDigit", new AbstractFunction(GROUP_STRING_PROCESSING, "String string", "Boolean")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        String s = string(parameters, 0);
        // As with isLetter, only the first character counts: isDigit("7x") is true.
        return s != null && s.length() > 0 && Character.isDigit(s.charAt(0));
      }
    });
    
    register("split", new AbstractFunction(GROUP_STRING_PROCESSING, "String string, String regex [, String fieldName]", "DataTable")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(2, parameters);
        String s = string(parameters, 0);
        String regex = string(parameters, 1);
        // The field name defaults to SPLIT_FIELD when the third parameter is absent or null.
        String field = parameters.length > 2 && parameters[2] != null ? parameters[2].toString() : SPLIT_FIELD;
        
        TableFormat format = new TableFormat();
        // Builds a one-column table of type 'S'; each piece of the string becomes one record, in
        // order.
        format.addField(FieldFormat.create(field, 'S'));
        DataTable res = new DataTable(format);
        
        if (s != null)
        {
          // The regex is a Java regular expression, so a literal dot must be escaped. The limit of
          // -1 keeps trailing empty pieces: splitting "a,b," on "," gives three records, a, b and
          // an empty string. A null string gives an empty table of the same format.
          for (String part : s.split(regex, -1))
          {
            res.addRecord().setValue(field, part);
          }
        }
        
        return res;
      }
    });
    
    register("format", new AbstractFunction(GROUP_STRING_PROCESSING, "Object value, String pattern", "String")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(2, parameters);
        Object value = param(parameters, 0);
        String pattern = string(parameters, 1);
        if (value == null)
        {
          return null;
        }
        // Dates are formatted with SimpleDateFormat; anything else must read as a number and goes
        // through DecimalFormat. The DecimalFormat is built before requiredNumber runs, so a bad
        // pattern is reported before a non-numeric value. Pattern errors come as
        // IllegalArgumentException and are rewrapped here with the pattern text.
        try
        {
          if (value instanceof Date)
          {
            return new SimpleDateFormat(pattern).format((Date) value);
          }
          return new DecimalFormat(pattern).format(requiredNumber(parameters, 0));
        }
        catch (IllegalArgumentException ex)
        {
          throw new EvaluationException("Invalid format pattern '" + pattern + "': " + ex.getMessage(), ex);
        }
      }
    });
  }
  
  // Date and time processing
  
  // the unit of each TimeHelper code, a quarter being three months
  private static final String[] TIME_HELPER_UNITS = { "ms", "s", "min", "h", "d", "w", "month", "month", "y" };
  
  /**
   * Case and surrounding spaces are ignored, so " Hours " maps to HOUR_OF_DAY. Null reads as an
   * empty unit and fails like any unknown name. Each result is a Calendar field that both
   * Calendar.add and unitLength accept.
   */
  private static int calendarField(String unit) throws EvaluationException
  {
    String u = unit != null ? unit.trim().toLowerCase() : "";
    
    if (u.equals("ms") || u.equals("millisecond") || u.equals("milliseconds"))
    {
      return Calendar.MILLISECOND;
    }
    if (u.equals("s") || u.equals("sec") || u.equals("second") || u.equals("seconds"))
    {
      return Calendar.SECOND;
    }
    if (u.equals("min") || u.equals("minute") || u.equals("minutes"))
    {
      return Calendar.MINUTE;
    }
    if (u.equals("h") || u.equals("hour") || u.equals("hours"))
    {
      return Calendar.HOUR_OF_DAY;
    }
    if (u.equals("d") || u.equals("day") || u.equals("days"))
    {
      // DAY_OF_MONTH with Calendar.add carries over into the month, so adding one day to the last
      // day of a month gives the first day of the next.
      return Calendar.DAY_OF_MONTH;
    }
    if (u.equals("w") || u.equals("week") || u.equals("weeks"))
    {
      return Calendar.WEEK_OF_YEAR;
    }
    // Months and years have no fixed length, so dateDiff counts them from calendar fields instead
    // of dividing by unitLength.
    if (u.equals("month") || u.equals("months"))
    {
      return Calendar.MONTH;
    }
    if (u.equals("y") || u.equals("year") || u.equals("years"))
    {
      return Calendar.YEAR;
    }
    
    throw new EvaluationException("Unknown time unit: " + unit);
  }
  
  /**
   * Fixed lengths for the units dateDiff divides by. MONTH and YEAR never arrive here because
   * dateDiff handles them first, and WEEK_OF_YEAR takes the default, one week.
   */
  private static long unitLength(int field)
  {
    switch (field)
    {
      case Calendar.MILLISECOND:
        return 1L;
      case Calendar.SECOND:
        return TimeHelper.SECOND_IN_MS;
      case Calendar.MINUTE:
        return TimeHelper.MINUTE_IN_MS;
      case Calendar.HOUR_OF_DAY:
        return TimeHelper.HOUR_IN_MS;
      case Calendar.DAY_OF_MONTH:
        return TimeHelper.DAY_IN_MS;
      default:
        return TimeHelper.WEEK_IN_MS;
    }
  }
  
  /**
   * One field of a date; months count from 1.
   */
  private static class DateFieldFunction extends AbstractFunction
  {
    /**
     * The Calendar field constant that is read from the date.
     */
    private final int field;
    /**
     * Added to the raw field value; 1 for MONTH turns Calendar's 0-based months into 1 to 12.
     */
    private final int offset;
    
    DateFieldFunction(int field, int offset)
    {
      super(GROUP_DATE_TIME_PROCESSING, "Date date", "Integer");
      this.field = field;
      this.offset = offset;
    }
    
    public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
    {
      checkParameters(1, parameters);
      Date d = date(parameters, 0);
      if (d == null)
      {
        return null;
      }
      // Calendar.getInstance uses the default time zone and locale, so these functions report
      // local time. dayOfWeek uses Calendar's numbering, with Sunday as 1.
      Calendar c = Calendar.getInstance();
      c.setTime(d);
      return c.get(field) + offset;
    }
  }
  
  private static void registerDateFunctions()
  {
    // Takes no parameters and ignores any that are given.
    register("now", new AbstractFunction(GROUP_DATE_TIME_PROCESSING, "", "Date")
    {
      public Object execute(Evaluator evaluator, Object... parameters)
      {
        return new Date();
      }
    });
    
    register("date", new AbstractFunction(GROUP_DATE_TIME_PROCESSING, "Integer year, Integer month, Integer day, Integer hours, Integer minutes, Integer seconds [, Integer milliseconds]", "Date")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        // Only year, month and day are required; hours, minutes and seconds default to 0 when
        // absent, and so do milliseconds.
        checkParameters(3, parameters);
        Calendar c = Calendar.getInstance();
        // clear() drops the current time, so no field left over from now leaks into the result,
        // and milliseconds are set explicitly below.
        c.clear();
        // The month is given from 1 and shifted to Calendar's 0-based value, so 2 means February.
        // The Calendar is lenient by default, so an out-of-range value rolls over: month 13
        // becomes January of the following year.
        c.set(requiredNumber(parameters, 0).intValue(), requiredNumber(parameters, 1).intValue() - 1, requiredNumber(parameters, 2).intValue(),
            parameters.length > 3 ? requiredNumber(parameters, 3).intValue() : 0, parameters.length > 4 ? requiredNumber(parameters, 4).intValue() : 0,
            parameters.length > 5 ? requiredNumber(parameters, 5).intValue() : 0);
        c.set(Calendar.MILLISECOND, parameters.length > 6 ? requiredNumber(parameters, 6).intValue() : 0);
        return c.getTime();
      }
    });
    
    register("year", new DateFieldFunction(Calendar.YEAR, 0));
    // Only month needs an offset; the other fields come back as Calendar stores them.
    register("month", new DateFieldFunction(Calendar.MONTH, 1));
    register("day", new DateFieldFunction(Calendar.DAY_OF_MONTH, 0));
    register("dayOfWeek", new DateFieldFunction(Calendar.DAY_OF_WEEK, 0));
    register("hour", new DateFieldFunction(Calendar.HOUR_OF_DAY, 0));
    register("minute", new DateFieldFunction(Calendar.MINUTE, 0));
    register("second", new DateFieldFunction(Calendar.SECOND, 0));
    register("millisecond", new DateFieldFunction(Calendar.MILLISECOND, 0));
    
    register("dateAdd", new AbstractFunction(GROUP_DATE_TIME_PROCESSING, "Date date, Integer count, String unit", "Date")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(3, parameters);
        Date d = date(parameters, 0);
        if (d == null)
        {
          return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        String unit = string(parameters, 2);
        // The count is truncated to int, and a negative count moves the date backwards.
        int count = requiredNumber(parameters, 1).intValue();
        // a unit is a name or a TimeHelper code, as a period selector's aggregation gives it (4, a day)
        if (unit != null && unit.trim().matches("[0-8]"))
        {
          // A quarter code has no Calendar field of its own, so the count is tripled and the unit
          // becomes month: count 2 with the quarter code adds 6 months. Any other code just
          // becomes its unit name, which then goes through calendarField like a typed name.
          count *= Integer.parseInt(unit.trim()) == TimeHelper.QUARTER ? 3 : 1;
          unit = TIME_HELPER_UNITS[Integer.parseInt(unit.trim())];
        }
        // Calendar.add carries over into larger fields, so adding 90 minutes also moves the hour
        // and, past midnight, the day.
        c.add(calendarField(unit), count);
        return c.getTime();
      }
    });
    
    register("dateDiff", new AbstractFunction(GROUP_DATE_TIME_PROCESSING, "Date first, Date second, String unit", "Long")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(3, parameters);
        Date first = date(parameters, 0);
        Date second = date(parameters, 1);
        // With a null date the result is null and the unit is never checked, so a bad unit only
        // fails once both dates are present.
        if (first == null || second == null)
        {
          return null;
        }
        
        int field = calendarField(string(parameters, 2));
        
        if (field == Calendar.MONTH || field == Calendar.YEAR)
        {
          Calendar a = Calendar.getInstance();
          a.setTime(first);
          Calendar b = Calendar.getInstance();
          b.setTime(second);
          // Months are counted from the year and month fields alone, ignoring days: from the last
          // day of one month to the first of the next is 1, while two instants in the same month
          // give 0.
          long months = (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12L + b.get(Calendar.MONTH) - a.get(Calendar.MONTH);
          // Years are whole months divided by 12, truncated toward zero: 23 months gives 1 and -13
          // months gives -1.
          return field == Calendar.YEAR ? months / 12 : months;
        }
        
        // Other units divide the millisecond gap and truncate toward zero: two instants 90 minutes
        // apart give 1 in hours. The result is negative when the second date comes first.
        return (second.getTime() - first.getTime()) / unitLength(field);
      }
    });
    
    register("time", new AbstractFunction(GROUP_DATE_TIME_PROCESSING, "Date date", "Long")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        Date d = date(parameters, 0);
        // Returns epoch milliseconds. The value goes through date() first, so anything
        // Util.convertToDate accepts is converted too.
        return d != null ? d.getTime() : null;
      }
    });
    
    register("timestamp", new AbstractFunction(GROUP_DATE_TIME_PROCESSING, "Long milliseconds", "Date")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        // Has no conversion of its own: the parameter goes through the same date() helper as every
        // date function, and null gives null.
        return date(parameters, 0);
      }
    });
  }
  
  // Type conversion
  
  private static void registerConversionFunctions()
  {
    register("integer", new AbstractFunction(GROUP_TYPE_CONVERSION, "Object value [, Integer radix]", "Integer")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        // A text with a radix is read in that radix: integer("0a", 16) gives 10
        if (parameters.length > 1 && parameters[0] instanceof String)
        {
          try
          {
            // Only a String first parameter takes this path; with a number, the radix is ignored.
            // trim() lets " ff " parse with radix 16, and both a bad digit and a radix
            // Integer.valueOf rejects are reported as 'not a number'.
            return Integer.valueOf(((String) parameters[0]).trim(), requiredNumber(parameters, 1).intValue());
          }
          catch (NumberFormatException ex)
          {
            throw new EvaluationException("Parameter 1 is not a number: " + parameters[0]);
          }
        }
        Number n = number(parameters, 0);
        // Other values convert through number() and narrow with intValue(), so integer(3.9) is 3
        // and integer(-3.9) is -3.
        return n != null ? n.intValue() : null;
      }
    });
    
    register("long", new AbstractFunction(GROUP_TYPE_CONVERSION, "Object value", "Long")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        Number n = number(parameters, 0);
        // Narrows the same way: long(2.7) gives 2, and a date gives its epoch milliseconds through
        // number().
        return n != null ? n.longValue() : null;
      }
    });
    
    register("float", new AbstractFunction(GROUP_TYPE_CONVERSION, "Object value", "Float")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        Number n = number(parameters, 0);
        return n != null ? n.floatValue() : null;
      }
    });
    
    register("double", new AbstractFunction(GROUP_TYPE_CONVERSION, "Object value", "Double")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        Number n = number(parameters, 0);
        return n != null ? n.doubleValue() : null;
      }
    });
    
    register("string", new AbstractFunction(GROUP_TYPE_CONVERSION, "Object value", "String")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        // The same toString() conversion every string parameter gets; null stays null.
        return string(parameters, 0);
      }
    });
    
    register("boolean", new AbstractFunction(GROUP_TYPE_CONVERSION, "Object value", "Boolean")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        // The rules are Util.convertToBoolean's; a missing parameter reaches it as null.
        return Util.convertToBoolean(param(parameters, 0), false, true);
      }
    });
  }
  
  // Colors
  
  private static Color color(Object[] params, int index) throws EvaluationException
  {
    // Accepts a Color as is, a number as a packed value handed to ColorFieldFormat.toColor, or
    // text for Color.decode, which reads forms such as "#FF0000", "0xFF0000" or "16711680".
    Object value = param(params, index);
    if (value == null || value instanceof Color)
    {
      return (Color) value;
    }
    if (value instanceof Number)
    {
      return ColorFieldFormat.toColor(((Number) value).intValue());
    }
    try
    {
      return Color.decode(value.toString().trim());
    }
    catch (NumberFormatException ex)
    {
      throw new EvaluationException("Parameter " + (index + 1) + " is not a color: " + value);
    }
  }
  
  private static abstract class ColorComponentFunction extends AbstractFunction
  {
    ColorComponentFunction()
    {
      super(GROUP_COLOR_PROCESSING, "Color color", "Integer");
    }
    
    public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
    {
      checkParameters(1, parameters);
      Color c = color(parameters, 0);
      // A null color gives null; each subclass picks one channel, 0 to 255.
      return c != null ? component(c) : null;
    }
    
    abstract int component(Color color);
  }
  
  private static void registerColorFunctions()
  {
    register("color", new AbstractFunction(GROUP_COLOR_PROCESSING, "Integer red, Integer green, Integer blue [, Integer alpha]", "Color")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(3, parameters);
        try
        {
          // Alpha defaults to 255, fully opaque. A channel outside 0 to 255 makes Color's
          // constructor throw IllegalArgumentException, which is reported as 'Invalid color'.
          // color(255, 0, 0) is opaque red.
          return new Color(requiredNumber(parameters, 0).intValue(), requiredNumber(parameters, 1).intValue(), requiredNumber(parameters, 2).intValue(),
              parameters.length > 3 ? requiredNumber(parameters, 3).intValue() : 255);
        }
        catch (IllegalArgumentException ex)
        {
          throw new EvaluationException("Invalid color: " + ex.getMessage(), ex);
        }
      }
    });
    
    register("red", new ColorComponentFunction()
    {
      int component(Color color)
      {
        return color.getRed();
      }
    });
    
    register("green", new ColorComponentFunction()
    {
      int component(Color color)
      {
        return color.getGreen();
      }
    });
    
    register("blue", new ColorComponentFunction()
    {
      int component(Color color)
      {
        return color.getBlue();
      }
    });
    
    register("alpha", new ColorComponentFunction()
    {
      int component(Color color)
      {
        return color.getAlpha();
      }
    });
  }
  
  // Data tables
  
  private static FieldFormat field(DataTable table, Object field) throws EvaluationException
  {
    // A number is a 0-based field index, truncated by intValue() and range-checked, so 1.7 means
    // field 1. Any other value is turned into a name with String.valueOf and must exist.
    if (field instanceof Number)
    {
      int index = ((Number) field).intValue();
      if (index < 0 || index >= table.getFieldCount())
      {
        throw new EvaluationException("Field index out of range: " + index);
      }
      return table.getFormat().getField(index);
    }
    
    String name = String.valueOf(field);
    if (!table.getFormat().hasField(name))
    {
      throw new EvaluationException("Field not found: " + name);
    }
    return table.getFormat().getField(name);
  }
  
  /**
   * Copies by name, driven by the target's fields. Target fields the source lacks keep whatever
   * addRecord gave them, and source fields the target lacks are dropped. This lets subtable,
   * removeColumns, describe and addColumns share one copy routine.
   */
  private static void copyRecord(DataRecord source, DataRecord target)
  {
    for (int i = 0; i < target.getFieldCount(); i++)
    {
      String name = target.getFormat(i).getName();
      if (source.getFormat().hasField(name))
      {
        target.setValue(name, source.getValue(name));
      }
    }
  }
  
  /**
   * A new table in the given format, with one record per source record in the same order; the
   * source is only read.
   */
  private static DataTable copy(DataTable source, TableFormat format)
  {
    DataTable res = new DataTable(format);
    for (int i = 0; i < source.getRecordCount(); i++)
    {
      copyRecord(source.getRecord(i), res.addRecord());
    }
    return res;
  }
  
  /**
   * Fields of an encoded format: "<<a><S>><<b><I>>" holds two, "<a><S>" one.
   */
  private static TableFormat decodeFormat(String encoded)
  {
    TableFormat format = new TableFormat();
    String s = encoded != null ? encoded.trim() : "";
    
    // Text that does not start with "<<" goes whole to addField as a single field; null or blank
    // text gives a format with no fields.
    if (!s.startsWith("<<"))
    {
      if (s.length() > 0)
      {
        format.addField(s);
      }
      return format;
    }
    
    // Tracks the nesting depth, so each top-level bracketed group becomes one field string without
    // its outer brackets. For "<<a><S>><<b><I>>" the slices are "<a><S>" and "<b><I>".
    int depth = 0;
    int start = -1;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '<')
      {
        if (depth == 0)
        {
          start = i + 1;
        }
        depth++;
      }
      else if (c == '>')
      {
        depth--;
        if (depth == 0 && start >= 0)
        {
          format.addField(s.substring(start, i));
          start = -1;
        }
      }
    }
    
    return format;
  }
  
  /**
   * Adds the values as records, as many values to a record as the table has fields.
   */
  private static void addValues(DataTable table, Object[] values, int from)
  {
    // Values fill records in order: with 2 fields and values 1, 2, 3 you get records (1, 2) and
    // (3, and a second field as addRecord made it).
    int count = table.getFieldCount();
    
    if (count == 0)
    {
      // A table with no fields takes no values; without this return the loop below would step by
      // zero and never end.
      return;
    }
    
    for (int i = from; i < values.length; i += count)
    {
      DataRecord rec = table.addRecord();
      // The i + j bound stops a short last group from reading past the array.
      for (int j = 0; j < count && i + j < values.length; j++)
      {
        rec.setValue(table.getFormat().getField(j).getName(), values[i + j]);
      }
    }
  }
  
  /**
   * Evaluates an expression once per row of a table, the table being the default table and the row
   * the default row, and gives each result to row(). The expression sees the current environment
   * plus what begin() adds.
   */
  private static abstract class RowFunction extends AbstractFunction
  {
    RowFunction(String footprint, String returnValue)
    {
      super(GROUP_DATA_TABLE_PROCESSING, footprint, returnValue);
    }
    
    /**
     * Saves the resolver's default table and row, points them at this table and at each row in
     * turn, and restores both in finally. This way a nested or failing evaluation leaves the
     * enclosing expression's defaults as they were.
     */
    protected Object process(Evaluator evaluator, DataTable table, String expression, Object[] parameters) throws EvaluationException
    {
      ReferenceResolver resolver = evaluator.getDefaultResolver();
      DataTable oldTable = resolver.getDefaultTable();
      Integer oldRow = resolver.getDefaultRow();
      
      EvaluationEnvironment outer = evaluator.getCurrentEnvironment();
      // Each row sees a copy of the caller's variables, so values set through prepare() such as
      // previous never leak into the outer environment. With no current environment the copy
      // starts empty.
      EvaluationEnvironment environment = new EvaluationEnvironment(outer != null ? new HashMap<String, Object>(outer.getEnvironment()) : new HashMap<String, Object>());
      
      // The expression object is built once, outside the loop, and evaluated for every row.
      Expression exp = new Expression(expression);
      // begin() runs before the defaults are switched and reads only the parameters.
      State state = begin(parameters);
      
      try
      {
        resolver.setDefaultTable(table);
        
        // An empty table skips the loop, so the result is exactly what begin() set.
        for (int i = 0; i < table.getRecordCount(); i++)
        {
          resolver.setDefaultRow(i);
          // Runs before each row's evaluation so the running state can be placed in the
          // environment that row sees.
          prepare(state, environment);
          row(state, evaluator.evaluate(exp, environment));
        }
        
        return state.result;
      }
      catch (SyntaxErrorException ex)
      {
        // A syntax error in the row expression is rewrapped so callers deal with only one failure
        // type.
        throw new EvaluationException(ex.getMessage(), ex);
      }
      finally
      {
        resolver.setDefaultTable(oldTable);
        resolver.setDefaultRow(oldRow);
      }
    }
    
    protected abstract State begin(Object[] parameters);
    
    protected void prepare(State state, EvaluationEnvironment environment)
    {
    }
    
    protected abstract void row(State state, Object result);
  }
  
  /**
   * Running state for one process() call, made fresh by begin(). result is what process() returns;
   * separator is used only by print.
   */
  private static class State
  {
    Object result;
    String separator;
  }
  
  /**
   * Shared loop of addColumns and filter. In filter mode, expressions holds one test and each
   * matching row is copied into target, which starts empty. Otherwise target is already a
   * row-for-row copy of table, and each named column is filled from its expression. Unlike
   * RowFunction, the expressions run in the caller's current environment, not a copy.
   */
  private static Object withRows(Evaluator evaluator, DataTable table, List<String> names, List<Expression> expressions, DataTable target, boolean filter)
      throws EvaluationException
  {
    ReferenceResolver resolver = evaluator.getDefaultResolver();
    DataTable oldTable = resolver.getDefaultTable();
    Integer oldRow = resolver.getDefaultRow();
    
    try
    {
      resolver.setDefaultTable(table);
      int added = 0;
      
      for (int i = 0; i < table.getRecordCount(); i++)
      {
        resolver.setDefaultRow(i);
        
        if (filter)
        {
          // A row is kept only when the test result converts to true through
          // Util.convertToBoolean.
          if (Util.convertToBoolean(evaluator.evaluate(expressions.get(0), evaluator.getCurrentEnvironment()), false, false))
          {
            copyRecord(table.getRecord(i), target.addRecord());
          }
          continue;
        }
        
        for (int j = 0; j < names.size(); j++)
        {
          // added counts the rows processed; because target copies table row for row, record added
          // is the copy of row i.
          target.getRecord(added).setValue(names.get(j), evaluator.evaluate(expressions.get(j), evaluator.getCurrentEnvironment()));
        }
        added++;
      }
    }
    catch (SyntaxErrorException ex)
    {
      throw new EvaluationException(ex.getMessage(), ex);
    }
    finally
    {
      resolver.setDefaultTable(oldTable);
      resolver.setDefaultRow(oldRow);
    }
    
    return target;
  }
  
  private static void registerTableFunctions()
  {
    register("records", new AbstractFunction(GROUP_DATA_TABLE_PROCESSING, "DataTable table", "Integer")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        DataTable table = table(parameters, 0);
        // A null table counts as 0 records rather than null.
        return table != null ? table.getRecordCount() : 0;
      }
    });
    
    register("cell", new AbstractFunction(GROUP_DATA_TABLE_PROCESSING, "DataTable table [, String field [, Integer row]]", "Object")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        
        Object value = param(parameters, 0);
        // A non-table first parameter is returned unchanged, so cell() can wrap a value that may
        // or may not be a table.
        if (!(value instanceof DataTable))
        {
          return value;
        }
        
        DataTable table = (DataTable) value;
        // The row defaults to 0 and the field to index 0, so cell(t) gives the first field of the
        // first record.
        int row = parameters.length > 2 && parameters[2] != null ? requiredNumber(parameters, 2).intValue() : 0;
        
        // An out-of-range row or a table without fields gives null, but an unknown field name or
        // index still fails in field().
        if (table.getFieldCount() == 0 || row < 0 || row >= table.getRecordCount())
        {
          return null;
        }
        
        FieldFormat ff = field(table, parameters.length > 1 && parameters[1] != null ? parameters[1] : 0);
        return table.getRecord(row).getValue(ff.getName());
      }
    });
    
    register("select", new AbstractFunction(GROUP_DATA_TABLE_PROCESSING, "DataTable table, String resultField, String keyField, Object keyValue", "Object")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(4, parameters);
        DataTable table = table(parameters, 0);
        if (table == null)
        {
          return null;
        }
        
        FieldFormat result = field(table, parameters[1]);
        FieldFormat key = field(table, parameters[2]);
        
        // A linear scan that returns the first matching record's value, compared with
        // ExpressionUtils.valuesEqual; null when no record matches.
        for (int i = 0; i < table.getRecordCount(); i++)
        {
          DataRecord rec = table.getRecord(i);
          if (ExpressionUtils.valuesEqual(rec.getValue(key.getName()), parameters[3]))
          {
            return rec.getValue(result.getName());
          }
        }
        
        return null;
      }
    });
    
    register("hasField", new AbstractFunction(GROUP_DATA_TABLE_PROCESSING, "DataTable table, String field", "Boolean")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(2, parameters);
        DataTable table = table(parameters, 0);
        // A null table gives false.
        return table != null && table.getFormat().hasField(string(parameters, 1));
      }
    });
    
    register("table", new AbstractFunction(GROUP_DATA_TABLE_PROCESSING, "String format [, Object value, ...]", "DataTable")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        // With format "<<a><S>><<b><I>>" and values "x", 1, "y", 2, the result has two fields and
        // the records (x, 1) and (y, 2).
        DataTable res = new DataTable(decodeFormat(string(parameters, 0)));
        addValues(res, parameters, 1);
        return res;
      }
    });
    
    register("addRecords", new AbstractFunction(GROUP_DATA_TABLE_PROCESSING, "DataTable table, Object value, ...", "DataTable")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        DataTable table = table(parameters, 0);
        if (table == null)
        {
          // Unlike the other table functions, a null table is an error here, since there is
          // nothing to add to or return.
          throw new EvaluationException("No table to add records to");
        }
        // the records go into the table itself, which a model's rules read again ({env/table})
        addValues(table, parameters, 1);
        return table;
      }
    });
    
    register("subtable", new AbstractFunction(GROUP_DATA_TABLE_PROCESSING, "DataTable table, String field, ...", "DataTable")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        DataTable table = table(parameters, 0);
        if (table == null)
        {
          return null;
        }
        TableFormat format = new TableFormat();
        for (int i = 1; i < parameters.length; i++)
        {
          // Fields come in the order given and are cloned, so the new format shares no FieldFormat
          // objects with the source. With no field parameters the result has no fields but still
          // one empty record per source record.
          format.addField(field(table, parameters[i]).clone());
        }
        return copy(table, format);
      }
    });
    
    register("removeColumns", new AbstractFunction(GROUP_DATA_TABLE_PROCESSING, "DataTable table, String field, ...", "DataTable")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        DataTable table = table(parameters, 0);
        if (table == null)
        {
          return null;
        }
        // The remaining parameters are compared to field names with equals, so only names work
        // here, not indexes, and names matching no field are ignored.
        List<Object> removed = Arrays.asList(parameters).subList(1, parameters.length);
        TableFormat format = new TableFormat();
        for (int i = 0; i < table.getFieldCount(); i++)
        {
          FieldFormat ff = table.getFormat().getField(i);
          if (!removed.contains(ff.getName()))
          {
            format.addField(ff.clone());
          }
        }
        return copy(table, format);
      }
    });
    
    register("describe", new AbstractFunction(GROUP_DATA_TABLE_PROCESSING, "DataTable table, String field, String description, ...", "DataTable")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        DataTable table = table(parameters, 0);
        if (table == null)
        {
          return null;
        }
        // Works on a cloned format, so the source table keeps its descriptions. Parameters come in
        // name and description pairs; a trailing unpaired name is ignored, and so are names the
        // table lacks.
        TableFormat format = table.getFormat().clone();
        for (int i = 1; i + 1 < parameters.length; i += 2)
        {
          String name = String.valueOf(parameters[i]);
          if (format.hasField(name))
          {
            format.getField(name).setDescription(string(parameters, i + 1));
          }
        }
        return copy(table, format);
      }
    });
    
    register("addColumns", new AbstractFunction(GROUP_DATA_TABLE_PROCESSING, "DataTable table, String format, String expression, ...", "DataTable")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        DataTable table = table(parameters, 0);
        if (table == null)
        {
          return null;
        }
        
        TableFormat format = table.getFormat().clone();
        List<String> names = new ArrayList<String>();
        List<Expression> expressions = new ArrayList<Expression>();
        
        // Parameters after the table come in format and expression pairs; each format string
        // creates one new field, appended after the existing ones.
        for (int i = 1; i + 1 < parameters.length; i += 2)
        {
          FieldFormat ff = FieldFormat.create(string(parameters, i));
          format.addField(ff);
          names.add(ff.getName());
          expressions.add(new Expression(string(parameters, i + 1)));
        }
        
        // The copy is made with the widened format, so every row already exists when withRows
        // fills in the new columns.
        return withRows(evaluator, table, names, expressions, copy(table, format), false);
      }
    });
    
    register("filter", new AbstractFunction(GROUP_DATA_TABLE_PROCESSING, "DataTable table, String expression", "DataTable")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(2, parameters);
        DataTable table = table(parameters, 0);
        if (table == null)
        {
          return null;
        }
        List<Expression> expressions = Collections.singletonList(new Expression(string(parameters, 1)));
        // The target starts empty with a cloned format, and withRows adds only the rows that pass.
        return withRows(evaluator, table, null, expressions, new DataTable(table.getFormat().clone()), true);
      }
    });
    
    // aggregate(table, expression, initialValue): {env/previous} holds the value so far
    register("aggregate", new RowFunction("DataTable table, String expression, Object initialValue", "Object")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(2, parameters);
        DataTable table = table(parameters, 0);
        if (table == null)
        {
          // A null table returns the initial value as is, the same result as a table with no
          // records.
          return param(parameters, 2);
        }
        return process(evaluator, table, string(parameters, 1), parameters);
      }
      
      protected State begin(Object[] parameters)
      {
        State state = new State();
        state.result = param(parameters, 2);
        return state;
      }
      
      protected void prepare(State state, EvaluationEnvironment environment)
      {
        // With three rows, the first sees previous as the initial value, the second sees the first
        // row's result, and so on.
        environment.set("previous", state.result);
      }
      
      protected void row(State state, Object result)
      {
        // Each result replaces the last rather than being combined with it, so the value returned
        // is the last row's result; any accumulating has to be written into the expression through
        // previous.
        state.result = result;
      }
    });
    
    // print(table, expression, separator): the non-null results joined by the separator
    register("print", new RowFunction("DataTable table, String expression [, String separator]", "String")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(2, parameters);
        DataTable table = table(parameters, 0);
        if (table == null)
        {
          // A null table prints as an empty string rather than null.
          return "";
        }
        return process(evaluator, table, string(parameters, 1), parameters);
      }
      
      protected State begin(Object[] parameters)
      {
        State state = new State();
        state.result = "";
        // The separator defaults to ", " when it is missing or null.
        state.separator = parameters.length > 2 && parameters[2] != null ? parameters[2].toString() : ", ";
        return state;
      }
      
      protected void row(State state, Object result)
      {
        if (result != null)
        {
          // result is always a String here: begin() sets "" and each step stores a string.
          String s = (String) state.result;
          // A null result is skipped and adds no separator, and the separator goes only between
          // pieces: results a, null, b give "a, b".
          state.result = s.length() > 0 ? s + state.separator + result : result.toString();
        }
      }
    });
  }
  
  // Contexts
  
  private static Context context(Evaluator evaluator, Object path)
  {
    // A Context argument is used as is, and null or "." means the default context. Any other value
    // is a path, looked up through the context manager or, when there is none, relative to the
    // default context. Both lookups pass the caller controller, and the result is null when
    // nothing is found.
    ReferenceResolver resolver = evaluator.getDefaultResolver();
    
    if (path instanceof Context)
    {
      return (Context) path;
    }
    
    String p = path != null ? path.toString() : null;
    
    if (p == null || p.equals("."))
    {
      return resolver.getDefaultContext();
    }
    
    ContextManager cm = resolver.getContextManager();
    CallerController caller = resolver.getCallerController();
    
    // Whenever a manager is set, it takes priority over a lookup relative to the default context.
    if (cm != null)
    {
      return cm.get(p, caller);
    }
    
    if (resolver.getDefaultContext() != null)
    {
      return resolver.getDefaultContext().get(p, caller);
    }
    
    return null;
  }
  
  private static Context requiredContext(Evaluator evaluator, Object path) throws EvaluationException
  {
    // For functions that have no sensible result without a context; the message includes the path
    // that was asked for.
    Context con = context(evaluator, path);
    if (con == null)
    {
      throw new EvaluationException("Context not available: " + path);
    }
    return con;
  }
  
  private static void registerContextFunctions()
  {
    register("dc", new AbstractFunction(GROUP_CONTEXT_RELATED, "", "String")
    {
      public Object execute(Evaluator evaluator, Object... parameters)
      {
        // Reports the default context's path. The row functions leave the default context alone,
        // so this stays the same inside them.
        Context con = evaluator.getDefaultResolver().getDefaultContext();
        return con != null ? con.getPath() : null;
      }
    });
    
    register("dt", new AbstractFunction(GROUP_CONTEXT_RELATED, "", "DataTable")
    {
      public Object execute(Evaluator evaluator, Object... parameters)
      {
        return evaluator.getDefaultResolver().getDefaultTable();
      }
    });
    
    register("dr", new AbstractFunction(GROUP_CONTEXT_RELATED, "", "Integer")
    {
      public Object execute(Evaluator evaluator, Object... parameters)
      {
        // Inside filter, addColumns, aggregate or print this is the index of the row being
        // evaluated; elsewhere it is whatever the resolver holds, possibly null.
        return evaluator.getDefaultResolver().getDefaultRow();
      }
    });
    
    register("absolute", new AbstractFunction(GROUP_CONTEXT_RELATED, "String context", "String")
    {
      public Object execute(Evaluator evaluator, Object... parameters)
      {
        String path = string(parameters, 0);
        Context def = evaluator.getDefaultResolver().getDefaultContext();
        
        // Works on text only, with no lookup: "." gives the default context's path, and a path
        // starting with "." is appended to that path. There is no parameter check, so a call with
        // no arguments reads null and also returns the default path.
        if (path == null || path.equals("."))
        {
          return def != null ? def.getPath() : path;
        }
        if (path.startsWith(".") && def != null)
        {
          return def.getPath() + path;
        }
        return path;
      }
    });
    
    register("hasVariable", new AbstractFunction(GROUP_CONTEXT_RELATED, "String context, String variable", "Boolean")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(2, parameters);
        Context con = context(evaluator, parameters[0]);
        // A context that cannot be found gives false instead of an error.
        return con != null && con.getVariableDefinition(string(parameters, 1), evaluator.getDefaultResolver().getCallerController()) != null;
      }
    });
    
    register("hasFunction", new AbstractFunction(GROUP_CONTEXT_RELATED, "String context, String function", "Boolean")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(2, parameters);
        Context con = context(evaluator, parameters[0]);
        return con != null && con.getFunctionDefinition(string(parameters, 1), evaluator.getDefaultResolver().getCallerController()) != null;
      }
    });
    
    register("variableWritable", new AbstractFunction(GROUP_CONTEXT_RELATED, "String context, String variable", "Boolean")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(2, parameters);
        Context con = context(evaluator, parameters[0]);
        if (con == null)
        {
          return false;
        }
        VariableDefinition vd = con.getVariableDefinition(string(parameters, 1), evaluator.getDefaultResolver().getCallerController());
        // False when the context or the variable cannot be found, otherwise whatever the
        // definition reports.
        return vd != null && vd.isWritable();
      }
    });
    
    register("getVariable", new AbstractFunction(GROUP_CONTEXT_RELATED, "String context, String variable", "DataTable")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(2, parameters);
        Context con = requiredContext(evaluator, parameters[0]);
        try
        {
          // A context failure is rewrapped as EvaluationException, keeping the message and the
          // cause.
          return con.getVariable(string(parameters, 1), evaluator.getDefaultResolver().getCallerController());
        }
        catch (ContextException ex)
        {
          throw new EvaluationException(ex.getMessage(), ex);
        }
      }
    });
    
    register("callFunction", new AbstractFunction(GROUP_CONTEXT_RELATED, "String context, String function, Object parameter, ...", "DataTable")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(2, parameters);
        Context con = requiredContext(evaluator, parameters[0]);
        String name = string(parameters, 1);
        CallerController caller = evaluator.getDefaultResolver().getCallerController();
        
        try
        {
          FunctionDefinition fd = con.getFunctionDefinition(name, caller);
          // The definition is fetched first because its input format is needed to build the
          // argument table.
          if (fd == null)
          {
            throw new EvaluationException("Function '" + name + "' not available in context '" + con.getPath() + "'");
          }
          // Parameters after the name are copied into a list and turned into the input table by
          // ContextUtils.constructTable, using that format, the evaluator and the current
          // environment.
          List<Object> values = new ArrayList<Object>(Arrays.asList(parameters).subList(2, parameters.length));
          DataTable input = ContextUtils.constructTable(values, fd.getInputFormat(), evaluator, evaluator.getCurrentEnvironment());
          return con.callFunction(name, caller, input);
        }
        catch (ContextException ex)
        {
          throw new EvaluationException(ex.getMessage(), ex);
        }
        catch (SyntaxErrorException ex)
        {
          throw new EvaluationException(ex.getMessage(), ex);
        }
      }
    });
    
    register("description", new AbstractFunction(GROUP_CONTEXT_RELATED, "Object tableOrContext", "String")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        Object value = param(parameters, 0);
        if (value == null)
        {
          return null;
        }
        // A table gives its own description; anything else is treated as a context or path and
        // must resolve, or evaluation fails.
        if (value instanceof DataTable)
        {
          return ((DataTable) value).getDescription();
        }
        return requiredContext(evaluator, value).getDescription();
      }
    });
    
    // Editor options of expression fields, as the expression editor reads them: the default context,
    // the value of the variable or a table of the format of the event named there (none for a mask),
    // whose fields the expression builder offers, and additional references
    register("expressionEditorOptions", new AbstractFunction(GROUP_SYSTEM, "String context, String entity, Integer entityType, DataTable references", "String")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        String entity = string(parameters, 1);
        // The entity type defaults to a variable when it is absent or null.
        int type = parameters.length > 2 && parameters[2] != null ? requiredNumber(parameters, 2).intValue() : Reference.ET_VARIABLE;
        // Without an entity no context is looked up, so the table below stays null.
        Context con = entity != null ? context(evaluator, string(parameters, 0)) : null;
        CallerController caller = evaluator.getDefaultResolver().getCallerController();
        DataTable table = null;
        // An event gives a table built from the event's format; otherwise the variable's current
        // value is used, if the variable exists.
        if (con != null && type == Reference.ET_EVENT)
        {
          EventDefinition ed = con.getEventDefinition(entity, caller);
          if (ed != null && ed.getFormat() != null)
          {
            table = new DataTable(ed.getFormat(), true);
          }
        }
        else if (con != null && con.getVariableDefinition(entity, caller) != null)
        {
          try
          {
            table = con.getVariable(entity, caller);
          }
          catch (ContextException ex)
          {
            throw new EvaluationException(ex.getMessage(), ex);
          }
        }
        DataTable references = table(parameters, 3);
        // Returns a table of the options format, built from the context text as given, the table
        // (possibly null) and the references, or an empty references table when none were passed.
        // The result is returned in encoded string form.
        return new DataTable(StringFieldFormat.EXPRESSION_EDITOR_OPTIONS_FORMAT, string(parameters, 0), table, references != null ? references : new DataTable(StringFieldFormat.ADDITIONAL_REFERENCES_FORMAT)).encode();
      }
    });
  }
  
  // Other
  
  private static void registerOtherFunctions()
  {
    register("evaluate", new AbstractFunction(GROUP_OTHER, "String expression", "Object")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        String text = string(parameters, 0);
        if (text == null)
        {
          return null;
        }
        try
        {
          // Evaluated by the same evaluator in its current environment, so the text sees the same
          // defaults and variables as the calling expression.
          return evaluator.evaluate(new Expression(text), evaluator.getCurrentEnvironment());
        }
        catch (SyntaxErrorException ex)
        {
          throw new EvaluationException(ex.getMessage(), ex);
        }
      }
    });
    
    // st(name, value) stores a value in the evaluator and returns it, ld(name) loads it
    register("st", new AbstractFunction(GROUP_OTHER, "String name, Object value", "Object")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(2, parameters);
        // The value goes into the evaluator's variable map, not the evaluation environment, and is
        // keyed by the name's string form; ld reads the same map.
        evaluator.getVariables().put(string(parameters, 0), parameters[1]);
        return parameters[1];
      }
    });
    
    register("ld", new AbstractFunction(GROUP_OTHER, "String name", "Object")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        // Returns whatever the map holds under that name, or null if nothing was stored.
        return evaluator.getVariables().get(string(parameters, 0));
      }
    });
    
    register("hasResolver", new AbstractFunction(GROUP_OTHER, "String schema", "Boolean")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        // Asks the evaluator whether a resolver is registered for the schema named by the
        // parameter's string form.
        return evaluator.hasResolver(string(parameters, 0));
      }
    });
    
    // trace(value [, message]) reports the value to the default tracer and returns it
    register("trace", new AbstractFunction(GROUP_OTHER, "Object value [, String message]", "Object")
    {
      public Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException
      {
        checkParameters(1, parameters);
        Tracer tracer = TracerManager.getDefaultTracer();
        if (tracer != null)
        {
          // With no default tracer nothing is reported, but the value is returned either way, so
          // trace can wrap any subexpression without changing its result.
          tracer.trace(parameters[0], string(parameters, 1));
        }
        return parameters[0];
      }
    });
  }
}
