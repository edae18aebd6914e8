/*
 * Describes one reaction-settings record as eight nullable Integer properties plus a shared table
 * schema, FORMAT, whose field names are the same strings as those property names. The static block
 * builds FORMAT once at class load, so it is complete before either constructor hands it to
 * IpSlaBean. One constructor supplies a proxy, a device context, an index and the table name
 * rttMonReactAdminTable, and the other supplies an existing DataRecord. The getters and setters
 * only read and write the properties, and none of them checks a value against FORMAT.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class IpSlaReactions extends IpSlaBean
{
  
  /**
   * Whether to make a threshold notification for connection loss (rttMonReactAdminConnectionEnable).
   */
  private Integer rttMonReactAdminConnectionEnable;
  
  /**
   * Whether to make a threshold notification for timeout (rttMonReactAdminTimeoutEnable).
   */
  private Integer rttMonReactAdminTimeoutEnable;

  /**
   * Threshold type for RTT measurements (rttMonReactAdminThresholdType).
   */
  private Integer rttMonReactAdminThresholdType;
  
  /**
   * Falling threshold value (rttMonReactAdminThresholdFalling).
   */
  private Integer rttMonReactAdminThresholdFalling;
  
  /**
   * Threshold count (rttMonReactAdminThresholdCount).
   */
  private Integer rttMonReactAdminThresholdCount;
  
  /**
   * Second threshold count (rttMonReactAdminThresholdCount2).
   */
  private Integer rttMonReactAdminThresholdCount2;
  
  /**
   * Action to take for Threshold violations (rttMonReactAdminActionType).
   */
  private Integer rttMonReactAdminActionType;
  
  /**
   * Whether to make a threshold notification for error (rttMonReactAdminVerifyErrorEnable).
   */
  private Integer rttMonReactAdminVerifyErrorEnable;
  
  
  /**
   * Each string is spelled exactly like its matching Java property. Because these are plain
   * strings, a misspelling still compiles and quietly produces a FORMAT field under a different
   * name.
   */
  private static final String FIELD_CONNECTION_ENABLE = "rttMonReactAdminConnectionEnable";
  private static final String FIELD_TIMEOUT_ENABLE = "rttMonReactAdminTimeoutEnable";
  private static final String FIELD_THRESHOLD_TYPE = "rttMonReactAdminThresholdType";
  private static final String FIELD_THRESHOLD_FALLING = "rttMonReactAdminThresholdFalling";
  private static final String FIELD_THRESHOLD_COUNT = "rttMonReactAdminThresholdCount";
  private static final String FIELD_THRESHOLD_COUNT2 = "rttMonReactAdminThresholdCount2";
  private static final String FIELD_ACTION_TYPE = "rttMonReactAdminActionType";
  private static final String FIELD_VERIFY_ERROR_ENABLE = "rttMonReactAdminVerifyErrorEnable";
  
  
  /**
   * FORMAT is public, mutable and not final, and it is assigned in the static block below. Code
   * that reassigns it or adds fields to it changes the schema that every later constructor call
   * passes on.
   */
  public static TableFormat FORMAT;
  
  static
  {
    // Fields take the order of the addField calls below. Every field has type 'I' and is marked
    // nullable, so a record may carry no value for any of them.
    FORMAT = new TableFormat(1, 1);
    FORMAT.addField(
        FieldFormat.create(FIELD_CONNECTION_ENABLE, 'I', Lres.get().getString("reactConnectionEnable"))
            .setNullable(true)
            .setDefault(2)
            .setSelectionValues(IpSlaHelper.getBooleanValues()));
    
    FORMAT.addField(
        FieldFormat.create(FIELD_TIMEOUT_ENABLE, 'I', Lres.get().getString("reactTimeoutEnable"))
            .setNullable(true)
            .setDefault(2)
            .setSelectionValues(IpSlaHelper.getBooleanValues()));
    
    // Threshold type, and action type further down, take their selection values from IpSlaHelper
    // and also call setExtendableSelectionValues(true). The three fields fed by getBooleanValues
    // do not call it, and they default to 2.
    FORMAT.addField(
        FieldFormat.create(FIELD_THRESHOLD_TYPE, 'I', Lres.get().getString("reactThresholdType"))
            .setNullable(true)
            .setDefault(1)
            .setSelectionValues(IpSlaHelper.getReactThresholdTypeValues())
            .setExtendableSelectionValues(true));
    
    // The falling threshold and both counts carry only a default (3000, 5 and 5), with no
    // selection list attached.
    FORMAT.addField(
        FieldFormat.create(FIELD_THRESHOLD_FALLING, 'I', Lres.get().getString("reactThresholdFalling"))
            .setNullable(true)
            .setDefault(3000));
    
    FORMAT.addField(
        FieldFormat.create(FIELD_THRESHOLD_COUNT, 'I', Lres.get().getString("reactThresholdCount"))
            .setNullable(true)
            .setDefault(5));
    
    FORMAT.addField(
        FieldFormat.create(FIELD_THRESHOLD_COUNT2, 'I', Lres.get().getString("reactThresholdCount2"))
            .setNullable(true)
            .setDefault(5));
    
    FORMAT.addField(
        FieldFormat.create(FIELD_ACTION_TYPE, 'I', Lres.get().getString("reactActionType"))
            .setNullable(true)
            .setDefault(1)
            .setSelectionValues(IpSlaHelper.getReactActionTypeValues())
            .setExtendableSelectionValues(true));
    
    FORMAT.addField(
        FieldFormat.create(FIELD_VERIFY_ERROR_ENABLE, 'I', Lres.get().getString("reactVerifyErrorEnable"))
            .setNullable(true)
            .setDefault(2)
            .setSelectionValues(IpSlaHelper.getBooleanValues()));
  }
  
  /**
   * Passes the table name rttMonReactAdminTable and FORMAT up to IpSlaBean together with the
   * proxy, device context and index. Any ContextException from the superclass reaches the caller.
   */
  public IpSlaReactions(IpSlaCashingProxy proxy, Context deviceContext, int index) throws ContextException
  {
    super(proxy, deviceContext, index, "rttMonReactAdminTable", FORMAT);
  }
  
  /**
   * Builds an instance from an existing record with the same FORMAT; this path supplies no table
   * name and no device context.
   */
  public IpSlaReactions(DataRecord data)
  {
    super(FORMAT, data);
  }
  
  
  /**
   * Each getter returns the boxed Integer as stored, so the result can be null until a value is
   * set. Callers that unbox it to int must handle that case.
   */
  public Integer getRttMonReactAdminConnectionEnable()
  {
    return rttMonReactAdminConnectionEnable;
  }
  
  public void setRttMonReactAdminConnectionEnable(Integer rttMonReactAdminConnectionEnable)
  {
    this.rttMonReactAdminConnectionEnable = rttMonReactAdminConnectionEnable;
  }
  
  public Integer getRttMonReactAdminTimeoutEnable()
  {
    return rttMonReactAdminTimeoutEnable;
  }
  
  public void setRttMonReactAdminTimeoutEnable(Integer rttMonReactAdminTimeoutEnable)
  {
    this.rttMonReactAdminTimeoutEnable = rttMonReactAdminTimeoutEnable;
  }
  
  public Integer getRttMonReactAdminThresholdType()
  {
    return rttMonReactAdminThresholdType;
  }
  
  public void setRttMonReactAdminThresholdType(Integer rttMonReactAdminThresholdType)
  {
    this.rttMonReactAdminThresholdType = rttMonReactAdminThresholdType;
  }
  
  public Integer getRttMonReactAdminThresholdFalling()
  {
    return rttMonReactAdminThresholdFalling;
  }
  
  public void setRttMonReactAdminThresholdFalling(Integer rttMonReactAdminThresholdFalling)
  {
    this.rttMonReactAdminThresholdFalling = rttMonReactAdminThresholdFalling;
  }
  
  public Integer getRttMonReactAdminThresholdCount()
  {
    return rttMonReactAdminThresholdCount;
  }
  
  public void setRttMonReactAdminThresholdCount(Integer rttMonReactAdminThresholdCount)
  {
    this.rttMonReactAdminThresholdCount = rttMonReactAdminThresholdCount;
  }
  
  public Integer getRttMonReactAdminThresholdCount2()
  {
    return rttMonReactAdminThresholdCount2;
  }
  
  public void setRttMonReactAdminThresholdCount2(Integer rttMonReactAdminThresholdCount2)
  {
    this.rttMonReactAdminThresholdCount2 = rttMonReactAdminThresholdCount2;
  }
  
  public Integer getRttMonReactAdminActionType()
  {
    return rttMonReactAdminActionType;
  }
  
  public void setRttMonReactAdminActionType(Integer rttMonReactAdminActionType)
  {
    this.rttMonReactAdminActionType = rttMonReactAdminActionType;
  }
  
  public Integer getRttMonReactAdminVerifyErrorEnable()
  {
    return rttMonReactAdminVerifyErrorEnable;
  }
  
  public void setRttMonReactAdminVerifyErrorEnable(Integer rttMonReactAdminVerifyErrorEnable)
  {
    this.rttMonReactAdminVerifyErrorEnable = rttMonReactAdminVerifyErrorEnable;
  } 

}
