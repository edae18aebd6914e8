/*
 * Holds a graph edge's name and the link it stands for; it has no equality override, so two edges
 * with the same name and link stay distinct, and the name is its label.
 */
package com.renretec.aggregate.common.widget.graph;

import com.renretec.aggregate.common.data.Link;

/**
 * Edge of a graph widget, drawn for a link between two contexts. Each edge is distinct, so
 * several links between the same contexts give several edges.
 */
public class Edge
{
  private final String name;
  private final Link link;
  
  public Edge(String name, Link link)
  {
    this.name = name;
    this.link = link;
  }
  
  public String getName()
  {
    return name;
  }
  
  public Link getLink()
  {
    return link;
  }
  
  @Override
  public String toString()
  {
    return name;
  }
}
