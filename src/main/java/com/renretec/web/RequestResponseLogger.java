/*
 * Debug-logging helpers. logRequest logs protocol and toString, plus method and optional header
 * names for Tomcat's RequestFacade; logResponse logs the response with elapsed time.
 */
package com.renretec.web;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.catalina.connector.RequestFacade;
import org.apache.log4j.Logger;

public class RequestResponseLogger
{
  public static void logRequest(ServletRequest request, boolean logHeaders)
  {
    Logger.getLogger("ag.web").debug("http request: protocol: " + request.getProtocol() + ", " + request.toString());
    
    if (request instanceof RequestFacade)
    {
      RequestFacade facade = (RequestFacade)request;
      Logger.getLogger("ag.web").debug("method of request: " + facade.getMethod());
      String headers = "";
      
      if (logHeaders)
      {
        for (Object item : Collections.list(facade.getHeaderNames()))
        {
          // Commas go only between names, e.g. "host,accept".
          if (headers.length() > 0)
            headers += ",";
          headers += item;
        }
        
        Logger.getLogger("ag.web").debug("header names of request: " + headers);
      }
    }
  }
  
  /**
   * tm is a System.currentTimeMillis() start time; one taken 120 ms earlier logs "time: 120".
   */
  public static void logResponse(ServletResponse response, long tm) throws IOException
  {
    Logger.getLogger("ag.web").debug("http response: " +response.toString()+ ", time: " + (System.currentTimeMillis() - tm));
  }
}
