/*
 * Mutable bean that holds a JFreeChart TimeSeries of aggregated values together with the original
 * and propagated series names, the update and value expressions, key settings, a total, an
 * evaluator and a default row. It has only plain getters and setters with no validation. Fields
 * start at Java defaults, so an unset object has null references and updatesUseKey false.
 */
package com.renretec.linkserver.aggregation;

import com.renretec.aggregate.common.expression.Evaluator;

import org.jfree.data.time.TimeSeries;

/*
 * Encloses TimeSeries with
 * aggregated values and associated data
 */
public class SeriesAggregationOutcome
{
  private String originalSeriesName;
  private String proparagedSeriesName;
  private String updatesExpression;
  private String valueExpression;
  /**
   * Defaults to false, so the key and key field matter only after this is set true.
   */
  private boolean updatesUseKey;
  private String updatesKey;
  private String updatesKeyField;
  /**
   * Null until setData is called; the series is stored by reference, so later changes by its owner
   * show here.
   */
  private TimeSeries data;
  /**
   * Held as Number so any numeric type fits, and null means no total has been set yet.
   */
  private Number total;
  private Evaluator evaluator;
  /**
   * A boxed Integer, so null marks that no default row was chosen, which differs from row 0.
   */
  private Integer defaultRow = null;
  
  public String getOriginalSeriesName()
  {
    return originalSeriesName;
  }
  
  public void setOriginalSeriesName(String originalSeriesName)
  {
    this.originalSeriesName = originalSeriesName;
  }
  
  public String getProparagedSeriesName()
  {
    return proparagedSeriesName;
  }
  
  public void setProparagedSeriesName(String proparagedSeriesName)
  {
    this.proparagedSeriesName = proparagedSeriesName;
  }
  
  public String getUpdatesExpression()
  {
    return updatesExpression;
  }
  
  public void setUpdatesExpression(String updatesExpression)
  {
    this.updatesExpression = updatesExpression;
  }
  
  public String getValueExpression()
  {
    return valueExpression;
  }
  
  public void setValueExpression(String valueExpression)
  {
    this.valueExpression = valueExpression;
  }
  
  public boolean isUpdatesUseKey()
  {
    return updatesUseKey;
  }
  
  public void setUpdatesUseKey(boolean updatesUseKey)
  {
    this.updatesUseKey = updatesUseKey;
  }
  
  public String getUpdatesKey()
  {
    return updatesKey;
  }
  
  public void setUpdatesKey(String updatesKey)
  {
    this.updatesKey = updatesKey;
  }
  
  public String getUpdatesKeyField()
  {
    return updatesKeyField;
  }
  
  public void setUpdatesKeyField(String updatesKeyField)
  {
    this.updatesKeyField = updatesKeyField;
  }
  
  public TimeSeries getData()
  {
    return data;
  }
  
  public void setData(TimeSeries data)
  {
    this.data = data;
  }
  
  public Number getTotal()
  {
    return total;
  }
  
  public void setTotal(Number total)
  {
    this.total = total;
  }
  
  public Evaluator getEvaluator()
  {
    return evaluator;
  }
  
  public void setEvaluator(Evaluator evaluator)
  {
    this.evaluator = evaluator;
  }

  public Integer getDefaultRow()
  {
    return defaultRow;
  }

  public void setDefaultRow(Integer defaultRow)
  {
    this.defaultRow = defaultRow;
  }
}
