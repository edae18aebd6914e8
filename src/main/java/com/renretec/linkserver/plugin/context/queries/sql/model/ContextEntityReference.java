/*
 * Base for the context members that SQL can reference. It holds the member name, a wrapped flag
 * and the set of fields read from that member.
 */
package com.renretec.linkserver.plugin.context.queries.sql.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Describes a member of a context, such as function call, together with its
 * referenced fields.
 */

public abstract class ContextEntityReference
{
  private String name;

  /**
   * Insertion-ordered set of referenced fields; a field equal to one already present is not
   * added again.
   */
  private LinkedHashSet<ContextEntityFieldReference> fields = new LinkedHashSet<ContextEntityFieldReference>();

  /**
   * Defaults to false.
   */
  private boolean wrapped;

  public String getName()
  {
    return name;
  }

  public boolean isWrapped()
  {
    return wrapped;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setWrapped(boolean wrapped)
  {
    this.wrapped = wrapped;
  }

  /**
   * Returns the live internal set, not a copy.
   */
  public Set<ContextEntityFieldReference> getFields()
  {
    return fields;
  }

  /**
   * Replaces the referenced fields, keeping the same set instance so earlier getFields() results
   * stay current.
   */
  public void setFields(Set<ContextEntityFieldReference> fields)
  {
    // The clear runs first. Passing the set returned by getFields would therefore empty it,
    // because addAll would then copy from the already cleared set.
    this.fields.clear();
    this.fields.addAll(fields);
  }

  public void addField(ContextEntityFieldReference value)
  {
    // ContextEntityFieldReference does not override equals, so two distinct objects with the same
    // name are both kept.
    fields.add(value);
  }

  public void clearFields()
  {
    fields.clear();
  }

}
