package com.renretec.linkserver.plugin.device.wmi.utilities;

import com.renretec.aggregate.common.datatable.DataRecord;

/**
 * Simple helper class that stores the correspondence between old and new values of a record.
 */
public class RecordCorrespondence
{
  /**
   * A null old record marks an added record; a null new record marks a removed one.
   */
  private DataRecord oldRecord;
  private DataRecord newRecord;
  
  public RecordCorrespondence(DataRecord oldDataRecord, DataRecord newDataRecord)
  {
    this.oldRecord = oldDataRecord;
    this.newRecord = newDataRecord;
  }

  public DataRecord getOldRecord()
  {
    return oldRecord;
  }

  public DataRecord getNewRecord()
  {
    return newRecord;
  }
  
}
