package com.renretec.linkserver.view;

/**
 * Data holder class for meta-data which should be stored in column but
 * can't be extracted automatically by implementation
 */
public class ColumnMetaData
{
  
  /**
   * Holds only a data type code, which is 0 until it is set.
   */
  private int dataType;
  
  public int getDataType()
  {
    return dataType;
  }
  
  public void setDataType(int dataType)
  {
    this.dataType = dataType;
  }
  
}
