/*
 * Identifies a link by its type, source, target and linkId together. The first three are fixed at
 * construction, while linkId can be set later. Direction counts, so a link from A to B does not
 * equal one from B to A.
 */
package com.renretec.aggregate.common.topology;

import com.renretec.aggregate.common.util.Util;

/**
 * A link of a network topology between a source and a target node, found by some kind of
 * discovery (the type), with an id telling apart links between the same nodes.
 */
public class NetworkLinkData
{
  private final String type;
  private final String source;
  private final String target;
  private String linkId;
  
  public NetworkLinkData(String type, String source, String target)
  {
    this.type = type;
    this.source = source;
    this.target = target;
  }
  
  public String getType()
  {
    return type;
  }
  
  public String getSource()
  {
    return source;
  }
  
  public String getTarget()
  {
    return target;
  }
  
  public String getLinkId()
  {
    return linkId;
  }
  
  /**
   * Because linkId takes part in equals and hashCode, set it before the link goes into a
   * hash-based set or becomes a map key.
   */
  public void setLinkId(String linkId)
  {
    this.linkId = linkId;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof NetworkLinkData))
    {
      return false;
    }
    NetworkLinkData other = (NetworkLinkData) obj;
    return Util.equals(type, other.type) && Util.equals(source, other.source) && Util.equals(target, other.target) && Util.equals(linkId, other.linkId);
  }
  
  @Override
  public int hashCode()
  {
    int res = type != null ? type.hashCode() : 0;
    res = res * 31 + (source != null ? source.hashCode() : 0);
    res = res * 31 + (target != null ? target.hashCode() : 0);
    // Each field's hash, 0 for null, is folded in with a multiply-by-31 step, in the same order
    // that equals compares the fields.
    return res * 31 + (linkId != null ? linkId.hashCode() : 0);
  }
  
  @Override
  public String toString()
  {
    // For example, source "n1", target "n2" and linkId "7" give "n1 - n2 (7)".
    return source + " - " + target + (linkId != null ? " (" + linkId + ")" : "");
  }
}
