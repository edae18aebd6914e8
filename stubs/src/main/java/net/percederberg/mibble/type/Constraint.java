// Stands in for the MIB parser library's Constraint: a restriction on the values or sizes a type
// allows.
package net.percederberg.mibble.type;

public abstract class Constraint
{
  /**
   * The smallest allowed number not below the given one, or null when none is.
   */
  abstract Long nextAllowed(long from);
}
