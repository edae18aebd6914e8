/*
 * Keeps the element map of an SDF line whose name lacks the "$" prefix and reports TYPE_NORMAL;
 * absent elements give null.
 */
package com.renretec.linkserver.sdf;

import java.util.Map;

public class NormalSdfEntry implements SdfEntry
{
  private Map<String, String> elements = null;

  public NormalSdfEntry(Map<String, String> elements)
  {
    this.elements = elements;
  }

  public String getElement(String element)
  {
    return elements.get(element);
  }

  public int getType()
  {
    return SdfEntry.TYPE_NORMAL;
  }
}
