/*
 * Describes one schedule record as four properties and builds its table schema, FORMAT, once in
 * the static block. Start time is the only Long property and uses field type 'L'; the other three
 * are Integers of type 'I'. Two static helpers build the labelled special values offered for start
 * time and for lifetime. Both constructors hand FORMAT to IpSlaBean: one with the
 * rttMonScheduleAdminTable name and the device arguments, the other with an existing DataRecord.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.LinkedHashMap;
import java.util.Map;

public class IpSlaSchedule extends IpSlaBean
{

  /**
   * Time to live of the operation (rttMonScheduleAdminRttLife).
   */
  private Integer rttMonScheduleAdminRttLife;
  
  /**
   * Time when the operation should start (rttMonScheduleAdminRttStartTime).
   */
  private Long rttMonScheduleAdminRttStartTime;
  
  /**
   * Aging time of the row (rttMonScheduleAdminConceptRowAgeout).
   */
  private Integer rttMonScheduleAdminConceptRowAgeout;
  
  /**
   * Whether the operation should be restarted every time the operation completes its lifetime (rttMonScheduleAdminRttRecurring).
   */
  private Integer rttMonScheduleAdminRttRecurring;
  
  
  public static final String FIELD_SCHEDULE_ADMIN_RTT_LIFE = "rttMonScheduleAdminRttLife";
  public static final String FIELD_SCHEDULE_ADMIN_RTT_START_TIME = "rttMonScheduleAdminRttStartTime";
  public static final String FIELD_SCHEDULE_ADMIN_CONCEPT_ROW_AGEOUT = "rttMonScheduleAdminConceptRowAgeout";
  public static final String FIELD_SCHEDULE_ADMIN_RTT_RECURRING = "rttMonScheduleAdminRttRecurring";
  
  public static TableFormat FORMAT;
  
  /**
   * These are compile-time constants declared ahead of the static block, so the helper maps see
   * their values when FORMAT is built.
   */
  public static final long START_TIME_NEVER = 0;
  public static final long START_TIME_NOW = 1;
  
  /**
   * This value is offered under the "forever" label as a lifetime choice. Because it is the
   * largest int, no ordinary lifetime can coincide with it.
   */
  public static final int LIFE_FOREVER = Integer.MAX_VALUE;
  
  static
  {
    FORMAT = new TableFormat(1, 1);
    
    // None of these fields calls setNullable, unlike the reaction and statistics fields. Only the
    // recurring field gets a default, which is 2.
    FORMAT.addField(
        FieldFormat.create(FIELD_SCHEDULE_ADMIN_RTT_LIFE, 'I', Lres.get().getString("schdRttLife"))
            .setExtendableSelectionValues(true)
            .setSelectionValues(getRttLifeValues()));
    
    FORMAT.addField(
        FieldFormat.create(FIELD_SCHEDULE_ADMIN_RTT_START_TIME, 'L', Lres.get().getString("schdRttStartTime"))
            .setExtendableSelectionValues(true)
            .setSelectionValues(getRttStartTimeValues()));
    
    FORMAT.addField(
        FieldFormat.create(FIELD_SCHEDULE_ADMIN_CONCEPT_ROW_AGEOUT, 'I', Lres.get().getString("schdConceptRowAgeout")));
    
    FORMAT.addField(
        FieldFormat.create(FIELD_SCHEDULE_ADMIN_RTT_RECURRING, 'I', Lres.get().getString("schdRttRecurring"))
            .setDefault(2)
            .setSelectionValues(IpSlaHelper.getBooleanValues()));
            
  }
  
  public IpSlaSchedule(IpSlaCashingProxy proxy, Context deviceContext, int index) throws ContextException
  {
    super(proxy, deviceContext, index, "rttMonScheduleAdminTable", FORMAT);
  }
  
  /**
   * The keys are autoboxed from long, so they become Long 0 and Long 1, matching the 'L' field
   * type. Long.valueOf(0) does not equal Integer 0, so switching these keys to int would stop them
   * matching Long field values. LinkedHashMap keeps "never" ahead of "now".
   */
  private static Map<Object, String> getRttStartTimeValues()
  {
    Map<Object, String> res = new LinkedHashMap<>();
    
    res.put(START_TIME_NEVER, Lres.get().getString("never"));
    res.put(START_TIME_NOW, Lres.get().getString("now"));
    
    return res;
  }
  
  /**
   * The single key is an Integer, which matches the 'I' lifetime field.
   */
  private static Map<Object, String> getRttLifeValues()
  {
    Map<Object, String> res = new LinkedHashMap<>();
    
    res.put(LIFE_FOREVER, Lres.get().getString("forever"));
    
    return res;
  }
  
  /**
   * Uses the same FORMAT as the device-backed constructor, so records built on either path share
   * one schema.
   */
  public IpSlaSchedule(DataRecord data)
  {
    super(FORMAT, data);
  }


  public Integer getRttMonScheduleAdminRttLife()
  {
    return rttMonScheduleAdminRttLife;
  }

  
  public void setRttMonScheduleAdminRttLife(Integer rttMonScheduleAdminRttLife)
  {
    this.rttMonScheduleAdminRttLife = rttMonScheduleAdminRttLife;
  }

  
  public Long getRttMonScheduleAdminRttStartTime()
  {
    return rttMonScheduleAdminRttStartTime;
  }

  
  public void setRttMonScheduleAdminRttStartTime(Long rttMonScheduleAdminRttStartTime)
  {
    this.rttMonScheduleAdminRttStartTime = rttMonScheduleAdminRttStartTime;
  }

  
  public Integer getRttMonScheduleAdminConceptRowAgeout()
  {
    return rttMonScheduleAdminConceptRowAgeout;
  }

  
  public void setRttMonScheduleAdminConceptRowAgeout(Integer rttMonScheduleAdminConceptRowAgeout)
  {
    this.rttMonScheduleAdminConceptRowAgeout = rttMonScheduleAdminConceptRowAgeout;
  }

  
  public Integer getRttMonScheduleAdminRttRecurring()
  {
    return rttMonScheduleAdminRttRecurring;
  }

  
  public void setRttMonScheduleAdminRttRecurring(Integer rttMonScheduleAdminRttRecurring)
  {
    this.rttMonScheduleAdminRttRecurring = rttMonScheduleAdminRttRecurring;
  }  

}
