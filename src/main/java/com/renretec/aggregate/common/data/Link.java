/*
 * Holds one topology link: its type, the two endpoint context paths with optional interface
 * numbers, whether it is directed, a status, and drawing attributes for the whole link and for
 * each end. FORMAT declares one table field per property under the same name. Nothing in this
 * class converts between a Link and a record, so a property added here needs a matching field
 * there, and the reverse.
 */
package com.renretec.aggregate.common.data;

import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * A link of a network topology between two contexts (by path), with its look on maps.
 */
public class Link
{
  /**
   * One shared instance, filled once by the static block when the class is initialised.
   */
  public static final TableFormat FORMAT = new TableFormat();

  static
  {
    FORMAT.addField("<type><S><F=N><D=Type>");
    FORMAT.addField("<source><S><D=Source>");
    FORMAT.addField("<target><S><D=Target>");
    FORMAT.addField("<sourceInterface><I><F=N><A=<NULL>><D=Source Interface>");
    FORMAT.addField("<targetInterface><I><F=N><A=<NULL>><D=Target Interface>");
    FORMAT.addField("<directed><B><D=Directed>");
    FORMAT.addField("<description><S><F=N><D=Description>");
    FORMAT.addField("<status><I><D=Status>");
    FORMAT.addField("<width><F><A=1.0><D=Width>");
    FORMAT.addField("<color><C><F=N><A=<NULL>><D=Color>");
    FORMAT.addField("<sourceColor><C><F=N><A=<NULL>><D=Source Color>");
    FORMAT.addField("<targetColor><C><F=N><A=<NULL>><D=Target Color>");
    FORMAT.addField("<sourceType><S><F=N><D=Source Type>");
    FORMAT.addField("<targetType><S><F=N><D=Target Type>");
    FORMAT.addField("<sourceDescription><S><F=N><D=Source Description>");
    FORMAT.addField("<targetDescription><S><F=N><D=Target Description>");
  }

  private String type;
  private String source;
  private String target;
  /**
   * Integer rather than int, so an end may have no interface (null).
   */
  private Integer sourceInterface;
  private Integer targetInterface;
  private boolean directed;
  private String description;
  /**
   * 0 unless set; the class does not restrict its values.
   */
  private int status;
  /**
   * Set to 1 by the default constructor, which the other constructor calls first, so every new
   * Link starts at width 1.
   */
  private float width;
  /**
   * The three colors start null; nothing in this class gives them a default.
   */
  private java.awt.Color color;
  private java.awt.Color sourceColor;
  private java.awt.Color targetColor;
  private String sourceType;
  private String targetType;
  private String sourceDescription;
  private String targetDescription;

  public Link()
  {
    width = 1;
  }

  /**
   * Properties not passed here keep their defaults: width 1, status 0, and null for colors, types
   * and descriptions.
   */
  public Link(String type, String source, String target, Integer sourceInterface, Integer targetInterface, boolean directed)
  {
    this();
    this.type = type;
    this.source = source;
    this.target = target;
    this.sourceInterface = sourceInterface;
    this.targetInterface = targetInterface;
    this.directed = directed;
  }

  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public String getSource()
  {
    return source;
  }

  public void setSource(String source)
  {
    this.source = source;
  }

  public String getTarget()
  {
    return target;
  }

  public void setTarget(String target)
  {
    this.target = target;
  }

  public Integer getSourceInterface()
  {
    return sourceInterface;
  }

  public void setSourceInterface(Integer sourceInterface)
  {
    this.sourceInterface = sourceInterface;
  }

  public Integer getTargetInterface()
  {
    return targetInterface;
  }

  public void setTargetInterface(Integer targetInterface)
  {
    this.targetInterface = targetInterface;
  }

  public boolean isDirected()
  {
    return directed;
  }

  public void setDirected(boolean directed)
  {
    this.directed = directed;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public int getStatus()
  {
    return status;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  public float getWidth()
  {
    return width;
  }

  public void setWidth(float width)
  {
    this.width = width;
  }

  public java.awt.Color getColor()
  {
    return color;
  }

  public void setColor(java.awt.Color color)
  {
    this.color = color;
  }

  public java.awt.Color getSourceColor()
  {
    return sourceColor;
  }

  public void setSourceColor(java.awt.Color sourceColor)
  {
    this.sourceColor = sourceColor;
  }

  public java.awt.Color getTargetColor()
  {
    return targetColor;
  }

  public void setTargetColor(java.awt.Color targetColor)
  {
    this.targetColor = targetColor;
  }

  public String getSourceType()
  {
    return sourceType;
  }

  public void setSourceType(String sourceType)
  {
    this.sourceType = sourceType;
  }

  public String getTargetType()
  {
    return targetType;
  }

  public void setTargetType(String targetType)
  {
    this.targetType = targetType;
  }

  public String getSourceDescription()
  {
    return sourceDescription;
  }

  public void setSourceDescription(String sourceDescription)
  {
    this.sourceDescription = sourceDescription;
  }

  public String getTargetDescription()
  {
    return targetDescription;
  }

  public void setTargetDescription(String targetDescription)
  {
    this.targetDescription = targetDescription;
  }

  @Override
  public String toString()
  {
    // Directed links print with an arrow: source "a" and target "b" give "a -> b", while an
    // undirected link gives "a - b". A null end prints as "null".
    return source + (directed ? " -> " : " - ") + target;
  }
}
