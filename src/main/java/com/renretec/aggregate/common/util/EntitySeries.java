/*
 * Holds the settings of one chart or report series: the context and entity it reads, the
 * expressions it evaluates, and how its values are aggregated, bounded and shown. It is a bean
 * built from a table format or a data record through AggreGateBean. Subclasses fill the core
 * fields with init() and the remaining ones through setters. The entity kind is not stored; it
 * follows from the subclass. clone() gives a separate series object that callers can change
 * without touching this one.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.chart.EventSeries;

import java.util.TimeZone;

/**
 * A data series of a chart or a report: the values of an expression over the history of a
 * context's variable or event, aggregated per period (see Aggregation) after the change processing
 * of its type (see ChangeProcessor). A propagated series makes one series per row of the variable,
 * named by evaluating its name as an expression.
 */
public abstract class EntitySeries extends AggreGateBean implements Cloneable, PublicCloneable
{
  /**
   * These are the only two values getEntityType() returns.
   */
  public static final int ENTITY_VARIABLE = 1;
  public static final int ENTITY_EVENT = 4;
  
  private String name;
  private String context;
  /**
   * The variable or event name within the context; toString() prints it after the colon.
   */
  private String entity;
  private String expression;
  /**
   * Null until set, because init() leaves it alone.
   */
  private String dateExpression;
  private int aggregation;
  private boolean propagate;
  private int type;
  private int outOfRangeValuesHandling;
  /**
   * Nullable, unlike the int settings, which start at 0.
   */
  private Double minValue;
  private Double maxValue;
  private int showDetails;
  /**
   * Null until setTimeZone() is called.
   */
  private TimeZone timeZone;
  
  public EntitySeries(TableFormat format)
  {
    super(format);
  }
  
  public EntitySeries(DataRecord data)
  {
    super(data);
  }
  
  /**
   * Sets only these five settings. On a new object, dateExpression, type, the bounds, showDetails,
   * propagate and timeZone keep their defaults of 0, false or null.
   */
  protected void init(String name, String context, String entity, String expression, int aggregation)
  {
    this.name = name;
    this.context = context;
    this.entity = entity;
    this.expression = expression;
    this.aggregation = aggregation;
  }
  
  /**
   * ENTITY_EVENT for an event series, ENTITY_VARIABLE otherwise.
   */
  public int getEntityType()
  {
    // Decided by the object's class: any EventSeries gives ENTITY_EVENT (4), every other series
    // gives ENTITY_VARIABLE (1), whatever entity name is set.
    return this instanceof EventSeries ? ENTITY_EVENT : ENTITY_VARIABLE;
  }
  
  @Override
  public EntitySeries clone()
  {
    try
    {
      return (EntitySeries) super.clone();
    }
    catch (Exception ex)
    {
      // Any failure, including CloneNotSupportedException, is rethrown unchecked, so callers of
      // clone() need no catch.
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getContext()
  {
    return context;
  }
  
  public void setContext(String context)
  {
    this.context = context;
  }
  
  public String getEntity()
  {
    return entity;
  }
  
  public void setEntity(String entity)
  {
    this.entity = entity;
  }
  
  public String getExpression()
  {
    return expression;
  }
  
  public void setExpression(String expression)
  {
    this.expression = expression;
  }
  
  public String getDateExpression()
  {
    return dateExpression;
  }
  
  public void setDateExpression(String dateExpression)
  {
    this.dateExpression = dateExpression;
  }
  
  public int getAggregation()
  {
    return aggregation;
  }
  
  public void setAggregation(int aggregation)
  {
    this.aggregation = aggregation;
  }
  
  public boolean isPropagate()
  {
    return propagate;
  }
  
  public void setPropagate(boolean propagate)
  {
    this.propagate = propagate;
  }
  
  public int getType()
  {
    return type;
  }
  
  public void setType(int type)
  {
    this.type = type;
  }
  
  public int getOutOfRangeValuesHandling()
  {
    return outOfRangeValuesHandling;
  }
  
  public void setOutOfRangeValuesHandling(int outOfRangeValuesHandling)
  {
    this.outOfRangeValuesHandling = outOfRangeValuesHandling;
  }
  
  public Double getMinValue()
  {
    return minValue;
  }
  
  public void setMinValue(Double minValue)
  {
    this.minValue = minValue;
  }
  
  public Double getMaxValue()
  {
    return maxValue;
  }
  
  public void setMaxValue(Double maxValue)
  {
    this.maxValue = maxValue;
  }
  
  public int getShowDetails()
  {
    return showDetails;
  }
  
  public void setShowDetails(int showDetails)
  {
    this.showDetails = showDetails;
  }
  
  public TimeZone getTimeZone()
  {
    return timeZone;
  }
  
  public void setTimeZone(TimeZone timeZone)
  {
    this.timeZone = timeZone;
  }
  
  @Override
  public String toString()
  {
    // For example, name "Load", context "root.dev" and entity "cpu" print "Load (root.dev:cpu)";
    // unset parts print as "null".
    return name + " (" + context + ":" + entity + ")";
  }
}
