package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;

import java.util.List;

/**
 * Thrown when collection of WMI objects was not fully fetched, but we don't want to leave already fetched result
 * inaccessable.
 * <p>
 * Additional collected objects can be obtained with {@link WmiIncompleteCollectionException#getPartialResults()}
 */
public class WmiIncompleteCollectionException extends WmiException{

  /**
   * Raw list; the element type depends on the collection that threw.
   */
  private List partialResults;


  public WmiIncompleteCollectionException(String messageString, WmiException causeException,
                                          List incompleteList){
    super(messageString, causeException);
    partialResults = incompleteList;
  }


  public WmiIncompleteCollectionException(String messageString, List incompleteList){
    super(messageString);
    partialResults = incompleteList;
  }


  /**
   * Returns the same list the thrower was filling, not a copy.
   */
  public List getPartialResults(){
    return partialResults;
  }

}
