/*
 * Read-only view of one parsed SDF line, tagged normal or group.
 */
package com.renretec.linkserver.sdf;

public interface SdfEntry
{
  public static final int TYPE_NORMAL = 1;
  public static final int TYPE_GROUP = 2;

  public String getElement(String element);

  public int getType();
}
