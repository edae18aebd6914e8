// Stands in for the MIB parser library's StringType: OCTET STRING and the types built on it
// (DisplayString, IpAddress, ...), with their SIZE constraint.
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeTag;

public class StringType extends MibType
{
  private final Constraint constraint;

  public StringType(String name, MibTypeTag tag, Constraint constraint)
  {
    super(name, tag);
    this.constraint = constraint;
  }

  public boolean hasConstraint()
  {
    return constraint != null;
  }

  public Constraint getConstraint()
  {
    return constraint;
  }

  @Override
  protected MibType copy(String newName, MibTypeTag newTag)
  {
    return new StringType(newName, newTag, constraint);
  }

  /**
   * The same type with a narrower constraint, for a syntax such as DisplayString (SIZE (0..32)).
   */
  public StringType withConstraint(Constraint newConstraint)
  {
    return new StringType(getName(), getTag(), newConstraint);
  }
}
