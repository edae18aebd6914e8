/*
 * Describes one statistics-settings record and builds its schema, FORMAT, in the static block from
 * five nullable integer fields. Only the hour-groups field has a default, which is 0. The
 * device-backed constructor passes the table name rttMonStatisticsAdminTable and FORMAT to
 * IpSlaBean, while the other constructor passes FORMAT with an existing DataRecord. The class
 * holds six Integer properties, but FORMAT declares fields for only five of them;
 * rttMonStatisticsAdminTable has no FIELD_ constant.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class IpSlaStatistic extends IpSlaBean
{
  /**
   * Statistics table value (rttMonStatisticsAdminTable).
   */
  private Integer rttMonStatisticsAdminTable;
  
  /**
   * Number of hourly statistics groups (rttMonStatisticsAdminNumHourGroups).
   */
  private Integer rttMonStatisticsAdminNumHourGroups;
  
  /**
   * Number of statistics path entries (rttMonStatisticsAdminNumPaths).
   */
  private Integer rttMonStatisticsAdminNumPaths;
  
  /**
   * Number of hops (rttMonStatisticsAdminNumHops).
   */
  private Integer rttMonStatisticsAdminNumHops;
  
  /**
   * Number of statistics distribution buckets (rttMonStatisticsAdminNumDistBuckets).
   */
  private Integer rttMonStatisticsAdminNumDistBuckets;
  
  /**
   * Statistics distribution buckets interval (rttMonStatisticsAdminDistInterval).
   */
  private Integer rttMonStatisticsAdminDistInterval;
  
  
  private static final String FIELD_NUM_HOUR_GROUPS = "rttMonStatisticsAdminNumHourGroups";
  private static final String FIELD_NUM_PATHS = "rttMonStatisticsAdminNumPaths";
  private static final String FIELD_NUM_HOPS = "rttMonStatisticsAdminNumHops";
  private static final String FIELD_NUM_DIST_BUCKETS = "rttMonStatisticsAdminNumDistBuckets";
  /**
   * This string carries the DistInterval property name, matching
   * getRttMonStatisticsAdminDistInterval.
   */
  private static final String FIELD_NUM_DIST_INTERVAL = "rttMonStatisticsAdminDistInterval";
  
  public static TableFormat FORMAT;
  
  static
  {
    // The order of the addField calls sets the field order: hour groups, paths, hops, distribution
    // buckets, then distribution interval.
    FORMAT = new TableFormat(1, 1);
    
    // Default 0 is the only default in this schema; the other four fields carry none.
    FORMAT.addField(
        FieldFormat.create(FIELD_NUM_HOUR_GROUPS, 'I', Lres.get().getString("statsNumHourGroups"))
            .setNullable(true)
            .setDefault(0));
    
    FORMAT.addField(
        FieldFormat.create(FIELD_NUM_PATHS, 'I', Lres.get().getString("statsNumPaths"))
            .setNullable(true));
    
    FORMAT.addField(
        FieldFormat.create(FIELD_NUM_HOPS, 'I', Lres.get().getString("statsNumHops"))
            .setNullable(true));
    
    FORMAT.addField(
        FieldFormat.create(FIELD_NUM_DIST_BUCKETS, 'I', Lres.get().getString("statsNumDistBuckets"))
            .setNullable(true));
    
    FORMAT.addField(
        FieldFormat.create(FIELD_NUM_DIST_INTERVAL, 'I', Lres.get().getString("statsNumDistInterval"))
            .setNullable(true));
  }
  
  /**
   * Any ContextException thrown while IpSlaBean handles the proxy, context and index reaches the
   * caller unchanged.
   */
  public IpSlaStatistic(IpSlaCashingProxy proxy, Context deviceContext, int index) throws ContextException
  {
    super(proxy, deviceContext, index, "rttMonStatisticsAdminTable", FORMAT);
  }
  
  public IpSlaStatistic(DataRecord data)
  {
    super(FORMAT, data);
  }


  /**
   * Returns null until the setter is called, and this property has no field in FORMAT.
   */
  public Integer getRttMonStatisticsAdminTable()
  {
    return rttMonStatisticsAdminTable;
  }

  
  /**
   * The parameter names here differ from the field names, so the bare assignment targets the
   * field. If the parameter were renamed to the field name without adding "this.", the statement
   * would assign the parameter to itself and leave the field unchanged.
   */
  public void setRttMonStatisticsAdminTable(Integer rttMonStatisticsTable)
  {
    rttMonStatisticsAdminTable = rttMonStatisticsTable;
  }

  
  /**
   * Getters return the boxed value, which may be null because every FORMAT field in this class is
   * nullable.
   */
  public Integer getRttMonStatisticsAdminNumHourGroups()
  {
    return rttMonStatisticsAdminNumHourGroups;
  }

  
  public void setRttMonStatisticsAdminNumHourGroups(Integer rttMonStatisticsAdminNumHourGroups)
  {
    this.rttMonStatisticsAdminNumHourGroups = rttMonStatisticsAdminNumHourGroups;
  }

  
  public Integer getRttMonStatisticsAdminNumPaths()
  {
    return rttMonStatisticsAdminNumPaths;
  }

  
  public void setRttMonStatisticsAdminNumPaths(Integer rttMonStatisticsNumPaths)
  {
    rttMonStatisticsAdminNumPaths = rttMonStatisticsNumPaths;
  }

  
  public Integer getRttMonStatisticsAdminNumHops()
  {
    return rttMonStatisticsAdminNumHops;
  }

  
  public void setRttMonStatisticsAdminNumHops(Integer rttMonStatisticsNumHops)
  {
    rttMonStatisticsAdminNumHops = rttMonStatisticsNumHops;
  }

  
  public Integer getRttMonStatisticsAdminNumDistBuckets()
  {
    return rttMonStatisticsAdminNumDistBuckets;
  }

  
  public void setRttMonStatisticsAdminNumDistBuckets(Integer rttMonStatisticsNumDistBuckets)
  {
    rttMonStatisticsAdminNumDistBuckets = rttMonStatisticsNumDistBuckets;
  }

  
  public Integer getRttMonStatisticsAdminDistInterval()
  {
    return rttMonStatisticsAdminDistInterval;
  }

  
  public void setRttMonStatisticsAdminDistInterval(Integer rttMonStatisticsNumDistInterval)
  {
    rttMonStatisticsAdminDistInterval = rttMonStatisticsNumDistInterval;
  }
  
}
