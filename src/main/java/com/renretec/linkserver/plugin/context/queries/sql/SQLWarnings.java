/*
 * Collects SQLWarning objects in the order they are added, for iteration or bulk replacement.
 * Adding is protected, so only subclasses and classes in this package can add.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SQLWarnings implements Iterable<SQLWarning>
{

  private LinkedList<SQLWarning> warnings = new LinkedList<>();

  protected void addWarning(String message)
  {
    addWarning(new SQLWarning(message));
  }

  protected void addWarning(SQLWarning warning)
  {
    if (warning == null)
    {
      throw new IllegalArgumentException("Warning is null");
    }
    warnings.add(warning);
  }

  /**
   * Copies the given entries into the internal list; a null list leaves the collection empty.
   */
  public void setWarnings(List<SQLWarning> warnings)
  {
    this.warnings.clear();

    if (warnings == null)
    {
      return;
    }
    this.warnings.addAll(warnings);
  }

  public List<SQLWarning> getWarnings()
  {
    // Returns the internal list itself, so changes made through it change this collection.
    return warnings;
  }

  public void clear()
  {
    warnings.clear();
  }

  public boolean isEmpty()
  {
    return warnings.isEmpty();
  }

  @Override
  public Iterator<SQLWarning> iterator()
  {
    return warnings.iterator();
  }
  
}
