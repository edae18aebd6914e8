// Stands in for the MIB parser library's SizeConstraint: the SIZE (...) of a string type, a list of
// allowed sizes and size ranges.
package net.percederberg.mibble.type;

import java.util.ArrayList;
import java.util.List;

public class SizeConstraint extends Constraint
{
  private final ArrayList<Constraint> values;

  public SizeConstraint(List<Constraint> values)
  {
    this.values = new ArrayList<Constraint>(values);
  }

  /**
   * The alternatives of the SIZE clause: ValueConstraint for a single size, ValueRangeConstraint for
   * a range.
   */
  public ArrayList<Constraint> getValues()
  {
    return values;
  }

  /**
   * The smallest allowed size not below the given one, or null when no size is.
   */
  public Integer nextValue(int from)
  {
    Long next = nextAllowed(from);
    return next == null ? null : Integer.valueOf(next.intValue());
  }

  @Override
  Long nextAllowed(long from)
  {
    Long best = null;
    for (Constraint each : values)
    {
      Long next = each.nextAllowed(from);
      if (next != null && (best == null || next.longValue() < best.longValue()))
      {
        best = next;
      }
    }
    return best;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder("SIZE (");
    for (int i = 0; i < values.size(); i++)
    {
      sb.append(i > 0 ? " | " : "").append(values.get(i));
    }
    return sb.append(")").toString();
  }
}
