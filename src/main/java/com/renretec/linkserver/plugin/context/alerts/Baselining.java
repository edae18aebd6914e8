/*
 * Baselining holds two optional threshold expressions, a lower and an upper one, together with the
 * shared table format that describes them. The static block builds that format once, taking its
 * field labels from Lsres resources. Both constructors pass the same format to AggreGateBean.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;

public class Baselining extends AggreGateBean
{
  /**
   * These field-name constants match the names of the two instance fields below, so the format
   * fields and the bean properties share names.
   */
  private static final String FIELD_LOWER_THRESHOLD_EXPRESSION = "lowerThresholdExpression";
  private static final String FIELD_UPPER_THRESHOLD_EXPRESSION = "upperThresholdExpression";

  /**
   * All instances share this one format, and the static block fills it in when the class is
   * initialised.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);

  static
  {
    // The labels are read from Lsres while the class loads, so that resource lookup must work
    // before the first instance is created.
    FORMAT.addField("<" + FIELD_LOWER_THRESHOLD_EXPRESSION + "><S><F=N><D=" + Lsres.get().getString("alLowerThresholdExpression") +
        "><E=" + "expression" + ">");
    FORMAT.addField("<" + FIELD_UPPER_THRESHOLD_EXPRESSION + "><S><F=N><D=" + Lsres.get().getString("alUpperThresholdExpression") +
        "><E=" + "expression" + ">");
  }

  private String lowerThresholdExpression;
  private String upperThresholdExpression;

  public Baselining()
  {
    super(FORMAT);
  }

  /**
   * Builds the bean from an existing record that uses the same FORMAT.
   */
  public Baselining(DataRecord data)
  {
    super(FORMAT, data);
  }

  public String getLowerThresholdExpression()
  {
    return lowerThresholdExpression;
  }

  public void setLowerThresholdExpression(String lowerThresholdExpression)
  {
    this.lowerThresholdExpression = lowerThresholdExpression;
  }

  public String getUpperThresholdExpression()
  {
    return upperThresholdExpression;
  }

  public void setUpperThresholdExpression(String upperThresholdExpression)
  {
    this.upperThresholdExpression = upperThresholdExpression;
  }
}
