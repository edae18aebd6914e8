/*
 * An Sdf that also carries the version number it was loaded for.
 */
package com.renretec.linkserver.sdf;

public class VersionSdf extends Sdf
{
  private int version;

  public VersionSdf(int version)
  {
    this.version = version;
  }

  public int getVersion()
  {
    return version;
  }
}
