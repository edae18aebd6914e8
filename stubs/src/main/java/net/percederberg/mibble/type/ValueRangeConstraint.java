// Stands in for the MIB parser library's ValueRangeConstraint: a range of allowed values, as the
// 0..255 in SIZE (0..255); a null bound stands for MIN or MAX.
package net.percederberg.mibble.type;

public class ValueRangeConstraint extends Constraint
{
  private final Long lower;
  private final Long upper;

  public ValueRangeConstraint(Long lower, Long upper)
  {
    this.lower = lower;
    this.upper = upper;
  }

  @Override
  Long nextAllowed(long from)
  {
    if (upper != null && upper.longValue() < from)
    {
      return null;
    }
    return lower == null || lower.longValue() < from ? Long.valueOf(from) : lower;
  }

  @Override
  public String toString()
  {
    return (lower == null ? "MIN" : lower.toString()) + ".." + (upper == null ? "MAX" : upper.toString());
  }
}
