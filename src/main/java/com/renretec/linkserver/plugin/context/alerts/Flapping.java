/*
 * Holds the flapping-detection settings for an alert: an on/off switch plus activation and
 * deactivation thresholds, kept as fields and described by a shared one-row table format. The
 * static block builds that format once per class load. It gives each field a localized label, adds
 * a naming expression that renders the record as the localized enabled or disabled text, and
 * attaches a table validator. Instances are created empty, from explicit values, or from a data
 * record handed to the base bean.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableExpressionValidator;
import com.renretec.linkserver.Lsres;

public class Flapping extends AggreGateBean
{
  private static final String FIELD_ENABLED = "enabled";
  private static final String FIELD_ACTIVATION_THRESHOLD = "activationThreshold";
  private static final String FIELD_DEACTIVATION_THRESHOLD = "deactivationThreshold";

  public static final TableFormat FORMAT = new TableFormat(1, 1);

  static
  {
    FORMAT.addField("<" + FIELD_ENABLED + "><B><D=" + Lsres.get().getString("alFlappingEnable") + ">");
    FORMAT.addField("<" + FIELD_ACTIVATION_THRESHOLD + "><F><A=30><D=" + Lsres.get().getString("alActivationThreshold") + "><V=<L=0 100>>");
    FORMAT.addField("<" + FIELD_DEACTIVATION_THRESHOLD + "><F><A=10><D=" + Lsres.get().getString("alDeactivationThreshold") + "><V=<L=0 100>>");
    FORMAT.setNamingExpression("{" + FIELD_ENABLED + "} ? '" + Cres.get().getString("enabled") + "' : '" + Cres.get().getString("disabled") + "'");
    // The validator expression yields null when activation is strictly greater than deactivation,
    // and the localized error text otherwise, so equal thresholds such as 10 and 10 are rejected.
    FORMAT.addTableValidator(new TableExpressionValidator(
        "{" + FIELD_ACTIVATION_THRESHOLD + "} > {" + FIELD_DEACTIVATION_THRESHOLD + "} ? null : '" + Lsres.get().getString("alFlappingActivationLowerDeactivation") + "'"));
  }

  private boolean enabled;
  private float activationThreshold;
  private float deactivationThreshold;

  public Flapping()
    {
      super(FORMAT);
    }

  /**
   * Calls the no-argument constructor first so the base bean is bound to FORMAT before the three
   * fields are set.
   */
  public Flapping(boolean enabled, float activationThreshold, float deactivationThreshold)
    {
      this();
      this.enabled = enabled;
      this.activationThreshold = activationThreshold;
      this.deactivationThreshold = deactivationThreshold;
    }

  public Flapping(DataRecord data)
    {
      super(FORMAT, data);
    }

  public boolean isEnabled()
    {
      return enabled;
    }

  public void setEnabled(boolean enabled)
    {
      this.enabled = enabled;
    }

  public float getDeactivationThreshold()
    {
      return deactivationThreshold;
    }

  public void setDeactivationThreshold(float lowThreshold)
    {
      this.deactivationThreshold = lowThreshold;
    }

  public float getActivationThreshold()
    {
      return activationThreshold;
    }

  public void setActivationThreshold(float highThreshold)
    {
      this.activationThreshold = highThreshold;
    }
}
