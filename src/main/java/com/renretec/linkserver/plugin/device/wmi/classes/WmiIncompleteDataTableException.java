package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;

/**
 * Thrown when a data table was not fully fetched, but we don't want to leave already fetched result
 * inaccessable.
 * <p>
 * Already collected data can be obtained with {@link WmiIncompleteDataTableException#getPartialResults()}
 */
public class WmiIncompleteDataTableException extends WmiException{

  /**
   * Holds the rows gathered before the failure; this may be null if the thrower passed null.
   */
  private final DataTable partialResults;


  public WmiIncompleteDataTableException(String messageString, WmiException causeException,
                                          DataTable incompleteDataTable){
    super(messageString, causeException);
    partialResults = incompleteDataTable;
  }


  public WmiIncompleteDataTableException(String messageString, DataTable incompleteDataTable){
    super(messageString);
    partialResults = incompleteDataTable;
  }


  public DataTable getPartialResults(){
    return partialResults;
  }

}
