// Stands in for the MIB parser library's ValueConstraint: a single allowed value, as the 6 in
// SIZE (6).
package net.percederberg.mibble.type;

public class ValueConstraint extends Constraint
{
  private final long value;

  public ValueConstraint(long value)
  {
    this.value = value;
  }

  @Override
  Long nextAllowed(long from)
  {
    return value >= from ? Long.valueOf(value) : null;
  }

  @Override
  public String toString()
  {
    return String.valueOf(value);
  }
}
