/*
 * Keeps the element map of an SDF line whose name starts with "$" and reports TYPE_GROUP; absent
 * elements give null.
 */
package com.renretec.linkserver.sdf;

import java.util.Map;

public class GroupSdfEntry implements SdfEntry
{
  private Map<String, String> elements = null;

  public GroupSdfEntry(Map<String, String> elements)
  {
    this.elements = elements;
  }

  public String getElement(String element)
  {
    return elements.get(element);
  }

  public int getType()
  {
    return SdfEntry.TYPE_GROUP;
  }
}
