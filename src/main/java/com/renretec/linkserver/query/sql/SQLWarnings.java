/*
 * Ordered, iterable list of SQLWarning entries; SelectExecutor in this package appends notes
 * through the protected addWarning methods, and callers read them back by iterating or through
 * getWarnings.
 */
package com.renretec.linkserver.query.sql;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SQLWarnings implements Iterable<SQLWarning>
{
  private LinkedList<SQLWarning> warnings = new LinkedList<SQLWarning>();
  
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
  
  public void setWarnings(List<SQLWarning> warnings)
  {
    this.warnings.clear();
    // A null argument just leaves the collection empty; otherwise the elements are copied in.
    if (warnings == null) return;
    this.warnings.addAll(warnings);
  }
  
  public List<SQLWarning> getWarnings()
  {
    // Returns the internal list, so a caller's changes alter this collection.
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
  
  public Iterator<SQLWarning> iterator()
  {
    return warnings.iterator();
  }
}
