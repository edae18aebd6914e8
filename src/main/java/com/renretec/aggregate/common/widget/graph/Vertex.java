/*
 * Holds a graph vertex: a fixed name, plus a color, the context it shows, a type and a
 * description, all four changeable after construction. Equality and the hash code use only the
 * name, so vertices compare equal by name whatever their other fields hold. The label falls back
 * from the description to the name.
 */
package com.renretec.aggregate.common.widget.graph;

import com.renretec.aggregate.common.context.Context;

import java.awt.Color;

/**
 * Vertex of a graph widget: a context, known by its path. Two vertices of the same path are
 * equal, so the links of one context all meet at one vertex.
 */
public class Vertex
{
  private final String name;
  private Color color;
  private Context node;
  private String type;
  private String description;
  
  public Vertex(String name, Color color)
  {
    this.name = name;
    this.color = color;
  }
  
  public String getName()
  {
    return name;
  }
  
  public Color getColor()
  {
    return color;
  }
  
  public void setColor(Color color)
  {
    this.color = color;
  }
  
  public Context getNode()
  {
    return node;
  }
  
  public void setNode(Context node)
  {
    this.node = node;
  }
  
  /**
   * Kind of the vertex, which selects its shape; null for the default shape.
   */
  public String getType()
  {
    return type;
  }
  
  public void setType(String type)
  {
    this.type = type;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof Vertex))
    {
      return false;
    }
    Vertex other = (Vertex) obj;
    // Two null names count as equal. Color, node, type and description are never compared, so
    // changing them after the vertex is put into a hash set or map leaves its place unchanged.
    return name != null ? name.equals(other.name) : other.name == null;
  }
  
  @Override
  public int hashCode()
  {
    // Agrees with equals: only the name feeds the hash, and a null name gives 0.
    return name != null ? name.hashCode() : 0;
  }
  
  /**
   * The label of the vertex: its description, or its name if it has none.
   */
  @Override
  public String toString()
  {
    // A zero-length description counts as none, so the vertex is then labelled with its name.
    return description != null && description.length() > 0 ? description : name;
  }
}
