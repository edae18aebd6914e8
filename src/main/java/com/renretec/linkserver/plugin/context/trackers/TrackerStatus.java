/*
 * Holds one selectable status of a tracker: a description, the expression that selects it, a
 * display color and an event level. FORMAT describes the same four fields as a multi-row table
 * whose rows can be reordered. As in Tracker, the parsed expression is cached until the expression
 * text changes. equals compares all four settings and leaves out the cache.
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.Util;

import java.awt.Color;

/**
 * One row of a tracker's status table: a status whose boolean expression selects it, with the
 * color and event level it is shown and reported with.
 */
public class TrackerStatus
{
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_EXPRESSION = "expression";
  public static final String FIELD_COLOR = "color";
  public static final String FIELD_LEVEL = "level";
  
  /**
   * Built with the no-argument constructor, unlike the one-record tracker format, so the status
   * table holds any number of rows.
   */
  public static TableFormat FORMAT = new TableFormat();
  
  static
  {
    FORMAT.addField(FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><D=" + Cres.get().getString("description") + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_EXPRESSION + "><S><D=" + Cres.get().getString("expression") + "><E=expression>"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_COLOR + "><C><F=N><D=" + Cres.get().getString("color") + ">"));
    
    // The level is an integer chosen from EventLevel's selection values and defaults to
    // EventLevel.INFO, the same default as the level field of the bean.
    FieldFormat ff = FieldFormat.create("<" + FIELD_LEVEL + "><I><A=" + EventLevel.INFO + "><D=" + Cres.get().getString("level") + ">");
    ff.setSelectionValues(EventLevel.getSelectionValues());
    FORMAT.addField(ff);
    
    // Lets users change the order of the status rows.
    FORMAT.setReorderable(true);
  }
  
  private String description;
  private String expression;
  private Color color;
  private int level = EventLevel.INFO;
  
  /**
   * Derived from expression, so equals and hashCode ignore it.
   */
  private Expression parsedExpression;
  
  public TrackerStatus()
  {
  }
  
  public TrackerStatus(String description, String expression, Color color)
  {
    this.description = description;
    this.expression = expression;
    this.color = color;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public String getExpression()
  {
    return expression;
  }
  
  public void setExpression(String expression)
  {
    this.expression = expression;
    // Without this reset, getParsedExpression would keep evaluating the previous expression.
    this.parsedExpression = null;
  }
  
  /**
   * Parsed once and reused until the expression text changes.
   */
  public Expression getParsedExpression()
  {
    if (parsedExpression == null)
    {
      parsedExpression = new Expression(expression);
    }
    return parsedExpression;
  }
  
  public Color getColor()
  {
    return color;
  }
  
  public void setColor(Color color)
  {
    this.color = color;
  }
  
  public int getLevel()
  {
    return level;
  }
  
  public void setLevel(int level)
  {
    this.level = level;
  }
  
  /**
   * Statuses read anew from the status table are equal when all their settings are, so a tracker
   * sees no status change between two checks that select the same row.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof TrackerStatus))
    {
      return false;
    }
    TrackerStatus other = (TrackerStatus) obj;
    return Util.equals(description, other.description) && Util.equals(expression, other.expression) && Util.equals(color, other.color) && level == other.level;
  }
  
  @Override
  public int hashCode()
  {
    // Hashes only the description and the expression. Objects that are equal always share both, so
    // this agrees with equals. Statuses that differ only in color or level get the same hash.
    return (description != null ? description.hashCode() : 0) * 31 + (expression != null ? expression.hashCode() : 0);
  }
}
