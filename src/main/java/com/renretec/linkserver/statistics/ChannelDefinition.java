/*
 * Builds a channel either from a DataRecord of FORMAT or from its parts, and keeps it immutable.
 * FORMAT's three fields use the same names the record constructor reads, so a record of this
 * format maps one-to-one to an instance.
 */
package com.renretec.linkserver.statistics;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;

/**
 * Identifies a statistics channel of a context: its name, the variable it reads and whether it is
 * enabled. The enabled flag takes part in equality; the natural order is by variable, then name,
 * then disabled before enabled.
 */
public class ChannelDefinition implements Comparable<ChannelDefinition>
{
  /**
   * The fields are added in the static block below, so FORMAT is complete once the class is
   * initialized.
   */
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    FORMAT.addField(FieldFormat.create("<" + ContextStatistics.F_NAME + "><S><D=" + Lsres.get().getString("spcChannelName") + "><F=NK><V=<L=1 " + Integer.MAX_VALUE + ">>").addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR));
    FORMAT.addField("<" + ContextStatistics.F_VARIABLE + "><S><F=E><D=" + Cres.get().getString("variable") + "><I=fi_variable>");
    FORMAT.addField("<" + ContextStatistics.F_ENABLED + "><B><A=1><D=" + Cres.get().getString("enabled") + ">");
  }
  
  private final boolean enabled;
  private final String name;
  private final String variable;
  
  public ChannelDefinition(boolean enabled, String name, String variable)
  {
    this.enabled = enabled;
    this.name = name;
    this.variable = variable;
  }
  
  /**
   * A record without the enabled field describes an enabled channel.
   */
  public ChannelDefinition(DataRecord rec)
  {
    this(rec.hasField(ContextStatistics.F_ENABLED) ? rec.getBoolean(ContextStatistics.F_ENABLED) : true, rec.getString(ContextStatistics.F_NAME), rec.getString(ContextStatistics.F_VARIABLE));
  }
  
  public boolean isEnabled()
  {
    return enabled;
  }
  
  public String getName()
  {
    return name;
  }
  
  public String getVariable()
  {
    return variable;
  }
  
  @Override
  public int compareTo(ChannelDefinition other)
  {
    // Example: (x.b, enabled) sorts after (x.a, disabled) because names are compared before the
    // flag; only for equal variable and name does Boolean.compare decide.
    int res = compare(variable, other.variable);
    if (res == 0)
    {
      res = compare(name, other.name);
    }
    if (res == 0)
    {
      res = Boolean.compare(enabled, other.enabled);
    }
    return res;
  }
  
  private static int compare(String s1, String s2)
  {
    if (s1 == null || s2 == null)
    {
      // Null sorts before any string: compare(null, "a") is -1, compare("a", null) is 1, and two
      // nulls are equal.
      return s1 == null ? (s2 == null ? 0 : -1) : 1;
    }
    return s1.compareTo(s2);
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof ChannelDefinition))
    {
      return false;
    }
    ChannelDefinition that = (ChannelDefinition) o;
    // Because enabled takes part, a disabled and an enabled channel with the same variable and
    // name are two distinct keys in sets and maps, consistent with compareTo returning non-zero
    // for them.
    return enabled == that.enabled && Util.equals(name, that.name) && Util.equals(variable, that.variable);
  }
  
  @Override
  public int hashCode()
  {
    // Starts from the flag (1 or 0), then folds in name and variable with 31, matching the fields
    // equals compares.
    int result = enabled ? 1 : 0;
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (variable != null ? variable.hashCode() : 0);
    return result;
  }
  
  @Override
  public String toString()
  {
    // Prints the variable first, e.g. "temp.avg (disabled)", the reverse of the constructor's
    // name-then-variable order.
    return variable + "." + name + (enabled ? "" : " (disabled)");
  }
}
