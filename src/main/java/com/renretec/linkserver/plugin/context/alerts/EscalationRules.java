/*
 * EscalationRules holds an alert's escalation settings. These are whether pending alerts are
 * allowed, plus optional number-based and time-based escalation, each with its own threshold. The
 * static block builds one shared format with five fields. It also adds "enabled" bindings, so that
 * each escalation option can be edited only when pending is on, and each threshold only when its
 * escalation flag is also on.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.linkserver.Lsres;

public class EscalationRules extends AggreGateBean
{
  /**
   * These constants are public and match the names of the instance fields, so other code can
   * address the record fields by the same names.
   */
  public static final String FIELD_PENDING = "pending";
  public static final String FIELD_NUMBER_ESCALATION = "numberEscalation";
  public static final String FIELD_NUMBER_THRESHOLD = "numberThreshold";
  public static final String FIELD_TIME_ESCALATION = "timeEscalation";
  public static final String FIELD_TIME_THRESHOLD = "timeThreshold";

  public static final TableFormat FORMAT = new TableFormat(1, 1);

  static
  {
    FORMAT.addField(FieldFormat.create("<" + FIELD_PENDING + "><B><D=" + Lsres.get().getString("alAllowPendingAlerts") + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_NUMBER_ESCALATION + "><B><D=" + Lsres.get().getString("alNumberBasedEscalation") + ">"));
    // The number threshold's range bound uses Integer.MAX_VALUE, which matches the int field
    // numberThreshold.
    FORMAT.addField(FieldFormat.create("<" + FIELD_NUMBER_THRESHOLD + "><I><A=5><D=" + Lsres.get().getString("alNumberThreshold") + "><V=<L=1 " + Integer.MAX_VALUE + ">><E=" + "spinner" + ">"));
    FORMAT.addField(FieldFormat.create("<" + FIELD_TIME_ESCALATION + "><B><D=" + Lsres.get().getString("alTimeBasedEscalation") + ">"));
    // The time threshold uses Long.MAX_VALUE as its bound and a period editor whose options come
    // from LongFieldFormat.encodePeriodEditorOptions(1, 4).
    FORMAT.addField(FieldFormat.create("<" + FIELD_TIME_THRESHOLD + "><L><A=3600000><D=" + Lsres.get().getString("alTimeThreshold") + "><V=<L=1 " + Long.MAX_VALUE + ">><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(1, 4) + ">"));

    // Each binding target has the form "field#enabled", and its expression refers to other fields
    // in braces. With pending false, the two escalation flags are disabled.
    String ref = FIELD_NUMBER_ESCALATION + "#" + "enabled";
    String exp = "{" + FIELD_PENDING + "}";
    FORMAT.addBinding(ref, exp);
    ref = FIELD_NUMBER_THRESHOLD + "#" + "enabled";
    // numberThreshold is enabled only when both pending and numberEscalation are true. For
    // example, pending=true with numberEscalation=false keeps it disabled.
    exp = "{" + FIELD_PENDING + "} && {" + FIELD_NUMBER_ESCALATION + "}";
    FORMAT.addBinding(ref, exp);
    ref = FIELD_TIME_ESCALATION + "#" + "enabled";
    exp = "{" + FIELD_PENDING + "}";
    FORMAT.addBinding(ref, exp);
    ref = FIELD_TIME_THRESHOLD + "#" + "enabled";
    // timeThreshold follows the same two-level rule as numberThreshold, but depends on
    // timeEscalation.
    exp = "{" + FIELD_PENDING + "} && {" + FIELD_TIME_ESCALATION + "}";
    FORMAT.addBinding(ref, exp);
  }

  /**
   * These fields share names with the format fields declared above.
   */
  private boolean pending;
  private boolean numberEscalation;
  private int numberThreshold;
  private boolean timeEscalation;
  /**
   * This is a long, matching the Long.MAX_VALUE bound given in its field descriptor.
   */
  private long timeThreshold;


  public EscalationRules()
  {
    super(FORMAT);
  }

  public EscalationRules(DataRecord data)
  {
    super(FORMAT, data);
  }

  public boolean isPending()
  {
    return pending;
  }

  public int getNumberThreshold()
  {
    return numberThreshold;
  }

  public boolean isTimeEscalation()
  {
    return timeEscalation;
  }

  public void setPending(boolean pending)
  {
    this.pending = pending;
  }

  public boolean isNumberEscalation()
  {
    return numberEscalation;
  }

  public void setNumberEscalation(boolean numberEscalation)
  {
    this.numberEscalation = numberEscalation;
  }

  public void setNumberThreshold(int numberThreshold)
  {
    this.numberThreshold = numberThreshold;
  }

  public void setTimeEscalation(boolean timeEscalation)
  {
    this.timeEscalation = timeEscalation;
  }

  public long getTimeThreshold()
  {
    return timeThreshold;
  }

  public void setTimeThreshold(long timeThreshold)
  {
    this.timeThreshold = timeThreshold;
  }
}
