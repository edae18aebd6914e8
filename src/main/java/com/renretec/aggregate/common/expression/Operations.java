package com.renretec.aggregate.common.expression;

import com.renretec.aggregate.common.util.DateUtils;
import com.renretec.aggregate.common.util.Util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Operators and conversions of the expression language.
 * <ul>
 * <li>Arithmetic keeps integers integral while the result fits; a division that is not exact, or
 * any floating point operand, gives a Double. A null operand gives null.</li>
 * <li>'+' with a string operand concatenates. A date plus or minus a number is a date moved by that
 * many milliseconds, and the difference of two dates is their distance in milliseconds.</li>
 * <li>Comparison is numeric for numbers (at float precision when a Float meets a Double), by time
 * for dates (a string compared with a date is read as a date), and by text for strings. Ordering
 * with null is false.</li>
 * <li>'~=' matches the whole text of the left operand against the regular expression on the
 * right.</li>
 * </ul>
 */
class Operations
{
  static boolean toBoolean(Object value)
  {
    if (value instanceof Boolean)
    {
      return (Boolean) value;
    }
    if (value == null)
    {
      return false;
    }
    return Util.convertToBoolean(value, false, false);
  }
  
  static Object unary(String operator, Object value) throws EvaluationException
  {
    if (operator.equals("!"))
    {
      return !toBoolean(value);
    }
    
    if (value == null)
    {
      return null;
    }
    
    Number n = toNumber(value, operator);
    
    if (operator.equals("-"))
    {
      return negate(n);
    }
    if (operator.equals("~"))
    {
      return narrow(~n.longValue(), n instanceof Integer);
    }
    return n;
  }
  
  static Number negate(Number n)
  {
    if (n instanceof Integer)
    {
      return n.intValue() == Integer.MIN_VALUE ? (Number) (-(long) n.intValue()) : (Number) (-n.intValue());
    }
    if (n instanceof Long)
    {
      return -n.longValue();
    }
    if (n instanceof Float)
    {
      return -n.floatValue();
    }
    if (n instanceof BigDecimal)
    {
      return ((BigDecimal) n).negate();
    }
    if (n instanceof BigInteger)
    {
      return ((BigInteger) n).negate();
    }
    if (n instanceof Short || n instanceof Byte)
    {
      return -n.intValue();
    }
    return -n.doubleValue();
  }
  
  static Object binary(String op, Object l, Object r) throws EvaluationException
  {
    if (op.equals("=="))
    {
      return areEqual(l, r);
    }
    if (op.equals("!="))
    {
      return !areEqual(l, r);
    }
    if (op.equals("~="))
    {
      return matches(l, r);
    }
    if (op.equals("<") || op.equals(">") || op.equals("<=") || op.equals(">="))
    {
      if (l == null || r == null)
      {
        return false;
      }
      int c = compare(l, r);
      if (op.equals("<"))
      {
        return c < 0;
      }
      if (op.equals(">"))
      {
        return c > 0;
      }
      if (op.equals("<="))
      {
        return c <= 0;
      }
      return c >= 0;
    }
    if (op.equals("+") && (l instanceof String || r instanceof String))
    {
      return String.valueOf(l) + String.valueOf(r);
    }
    if ((op.equals("&") || op.equals("|") || op.equals("^")) && l instanceof Boolean && r instanceof Boolean)
    {
      boolean a = (Boolean) l;
      boolean b = (Boolean) r;
      return op.equals("&") ? a & b : op.equals("|") ? a | b : a ^ b;
    }
    
    if (l == null || r == null)
    {
      return null;
    }
    
    if (l instanceof Date && (op.equals("+") || op.equals("-")))
    {
      long time = ((Date) l).getTime();
      if (r instanceof Date)
      {
        if (op.equals("-"))
        {
          return time - ((Date) r).getTime();
        }
        throw new EvaluationException("Cannot add two dates");
      }
      long delta = toNumber(r, op).longValue();
      return new Date(op.equals("+") ? time + delta : time - delta);
    }
    if (r instanceof Date && op.equals("+") && !(l instanceof Date))
    {
      return new Date(((Date) r).getTime() + toNumber(l, op).longValue());
    }
    
    Number a = toNumber(l, op);
    Number b = toNumber(r, op);
    
    if (op.equals("&") || op.equals("|") || op.equals("^") || op.equals("<<") || op.equals(">>"))
    {
      if (Util.isFloatingPoint(a) || Util.isFloatingPoint(b))
      {
        throw new EvaluationException("Operator '" + op + "' needs integer operands: " + l + ", " + r);
      }
      long x = a.longValue();
      long y = b.longValue();
      long res = op.equals("&") ? x & y : op.equals("|") ? x | y : op.equals("^") ? x ^ y : op.equals("<<") ? x << y : x >> y;
      return narrow(res, a instanceof Integer && b instanceof Integer);
    }
    
    return arithmetic(op, a, b);
  }
  
  private static Number arithmetic(String op, Number a, Number b) throws EvaluationException
  {
    if (a instanceof BigDecimal || b instanceof BigDecimal)
    {
      BigDecimal x = toBigDecimal(a);
      BigDecimal y = toBigDecimal(b);
      switch (op.charAt(0))
      {
        case '+':
          return x.add(y);
        case '-':
          return x.subtract(y);
        case '*':
          return x.multiply(y);
        case '/':
          if (y.signum() == 0)
          {
            throw new EvaluationException("Division by zero");
          }
          return x.divide(y, java.math.MathContext.DECIMAL64);
        default:
          return x.remainder(y);
      }
    }
    
    if (isIntegral(a) && isIntegral(b))
    {
      long x = a.longValue();
      long y = b.longValue();
      boolean ints = a instanceof Integer && b instanceof Integer;
      
      try
      {
        switch (op.charAt(0))
        {
          case '+':
            return narrow(Math.addExact(x, y), ints);
          case '-':
            return narrow(Math.subtractExact(x, y), ints);
          case '*':
            return narrow(Math.multiplyExact(x, y), ints);
          case '/':
            if (y == 0)
            {
              throw new EvaluationException("Division by zero");
            }
            if (x % y == 0)
            {
              return narrow(x / y, ints);
            }
            return (double) x / (double) y;
          default:
            if (y == 0)
            {
              throw new EvaluationException("Division by zero");
            }
            return narrow(x % y, ints);
        }
      }
      catch (ArithmeticException ex)
      {
        // Overflow: falling back to floating point
      }
    }
    
    double x = a.doubleValue();
    double y = b.doubleValue();
    switch (op.charAt(0))
    {
      case '+':
        return x + y;
      case '-':
        return x - y;
      case '*':
        return x * y;
      case '/':
        return x / y;
      default:
        return x % y;
    }
  }
  
  private static Number narrow(long value, boolean preferInt)
  {
    if (preferInt && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
    {
      return (int) value;
    }
    return value;
  }
  
  static boolean isIntegral(Number n)
  {
    return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte || (n instanceof BigInteger && ((BigInteger) n).bitLength() < 64);
  }
  
  private static BigDecimal toBigDecimal(Number n)
  {
    if (n instanceof BigDecimal)
    {
      return (BigDecimal) n;
    }
    if (isIntegral(n))
    {
      return BigDecimal.valueOf(n.longValue());
    }
    return new BigDecimal(n.toString());
  }
  
  static Number toNumber(Object value, String operation) throws EvaluationException
  {
    if (value instanceof Number)
    {
      return (Number) value;
    }
    if (value instanceof Date)
    {
      return ((Date) value).getTime();
    }
    try
    {
      return Util.convertToNumber(value, true, false);
    }
    catch (IllegalArgumentException ex)
    {
      throw new EvaluationException("Operator '" + operation + "' cannot be applied to '" + value + "' (" + value.getClass().getSimpleName() + ")");
    }
  }
  
  static boolean areEqual(Object l, Object r)
  {
    if (l == null || r == null)
    {
      return l == r;
    }
    
    if (l instanceof Number && r instanceof Number)
    {
      return compareNumbers((Number) l, (Number) r) == 0;
    }
    
    if (l instanceof Date || r instanceof Date)
    {
      Date a = toDate(l);
      Date b = toDate(r);
      return a != null && b != null ? a.getTime() == b.getTime() : false;
    }
    
    if (l instanceof Boolean || r instanceof Boolean)
    {
      Boolean a = Util.convertToBoolean(l, false, true);
      Boolean b = Util.convertToBoolean(r, false, true);
      return a != null && a.equals(b);
    }
    
    if (l instanceof Number || r instanceof Number)
    {
      Number a = Util.convertToNumber(l, false, true);
      Number b = Util.convertToNumber(r, false, true);
      if (a != null && b != null)
      {
        return compareNumbers(a, b) == 0;
      }
      return l.toString().equals(r.toString());
    }
    
    if (l.getClass() != r.getClass() && (l instanceof String || r instanceof String))
    {
      return l.toString().equals(r.toString());
    }
    
    return Util.equals(l, r);
  }
  
  @SuppressWarnings("unchecked")
  static int compare(Object l, Object r) throws EvaluationException
  {
    if (l instanceof Number && r instanceof Number)
    {
      return compareNumbers((Number) l, (Number) r);
    }
    
    if (l instanceof Date || r instanceof Date)
    {
      Date a = toDate(l);
      Date b = toDate(r);
      if (a == null || b == null)
      {
        throw new EvaluationException("Cannot compare '" + l + "' with '" + r + "' as dates");
      }
      return a.compareTo(b);
    }
    
    if (l instanceof Number || r instanceof Number)
    {
      Number a = Util.convertToNumber(l, false, true);
      Number b = Util.convertToNumber(r, false, true);
      if (a != null && b != null)
      {
        return compareNumbers(a, b);
      }
      return l.toString().compareTo(r.toString());
    }
    
    if (l instanceof Boolean || r instanceof Boolean)
    {
      return Boolean.compare(toBoolean(l), toBoolean(r));
    }
    
    if (l instanceof String || r instanceof String)
    {
      return l.toString().compareTo(r.toString());
    }
    
    if (l instanceof Comparable && l.getClass().isInstance(r))
    {
      return ((Comparable<Object>) l).compareTo(r);
    }
    
    throw new EvaluationException("Cannot compare '" + l + "' (" + l.getClass().getSimpleName() + ") with '" + r + "' (" + r.getClass().getSimpleName() + ")");
  }
  
  static int compareNumbers(Number a, Number b)
  {
    if (isIntegral(a) && isIntegral(b))
    {
      return Long.compare(a.longValue(), b.longValue());
    }
    
    if (a instanceof BigDecimal || b instanceof BigDecimal)
    {
      return toBigDecimal(a).compareTo(toBigDecimal(b));
    }
    
    // A float value compared with a decimal literal is compared at the float's precision, so that
    // a Float field holding 3.1 equals the literal 3.1
    if ((a instanceof Float && b instanceof Double) || (a instanceof Double && b instanceof Float))
    {
      float x = a.floatValue();
      float y = b.floatValue();
      return x < y ? -1 : x > y ? 1 : 0;
    }
    
    double x = a.doubleValue();
    double y = b.doubleValue();
    return x < y ? -1 : x > y ? 1 : 0;
  }
  
  static Date toDate(Object value)
  {
    if (value instanceof Date)
    {
      return (Date) value;
    }
    if (value instanceof String)
    {
      try
      {
        return DateUtils.createDateFormatter().parse(((String) value).trim());
      }
      catch (ParseException ex)
      {
        // Not in the default format, trying the others
      }
      catch (RuntimeException ex)
      {
        // Not in the default format, trying the others
      }
    }
    return Util.convertToDate(value, false, true);
  }
  
  static boolean matches(Object value, Object regex) throws EvaluationException
  {
    if (value == null || regex == null)
    {
      return false;
    }
    
    try
    {
      return Pattern.compile(regex.toString()).matcher(value.toString()).matches();
    }
    catch (PatternSyntaxException ex)
    {
      throw new EvaluationException("Invalid regular expression '" + regex + "': " + ex.getDescription(), ex);
    }
  }
}
