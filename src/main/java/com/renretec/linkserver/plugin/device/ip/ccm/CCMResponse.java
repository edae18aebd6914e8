/*
 * Holds the outcome of one operation as a success flag, an error description and configuration
 * data; callers set them through the constructors and setters and read them back through the
 * getters.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.data.Data;

/**
 * VO to be used with Server Manager device through internal data functions.
 * Contains result of opertaion on CCMServer.
 */
public class CCMResponse
{
  private boolean success;
  
  private String errorDescription;
  
  /**
   * Has no setter, so only the constructors decide this value.
   */
  private Data configuration;

  /**
   * Starts as a failure with no description and leaves configuration null, so getConfiguration
   * returns null here.
   */
  public CCMResponse()
  {
    success = false;
    errorDescription = null;
  }

  public CCMResponse(boolean _success, String _errorDescription, Data _configuration)
  {
    success = _success;
    errorDescription = _errorDescription;    
    
    // Swaps a null argument for an empty Data, so this constructor never leaves configuration
    // null.
    if (_configuration == null)
      configuration = new Data();
    else
      configuration = _configuration;
  }

  public boolean isSuccessful()
  {
    return success;
  }

  public void setSuccessful(boolean s)
  {
    success = s;
  }

  public void setErrorDescription(String _errorDescription)
  {
    errorDescription = _errorDescription;
  }

  public String getErrorDescription()
  {
    return errorDescription;
  }

  public Data getConfiguration()
  {
    return configuration;
  }
  
  

  
  
}
