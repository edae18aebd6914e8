/*
 * Sends one record add to the server's web service: it makes Axis use the named socket factory for
 * HTTPS, connects to a local endpoint as admin, then appends a row whose first value is a fixed
 * February 2011 date rendered as a string.
 */
package com.renretec.aggregate.webservice;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.axis.AxisProperties;

public class ExceptionsSetter {
  private static WebServiceClient client;
  
  /**
   * Builds the date string first, then passes it with a null and "false" as the record's field
   * values, in that order, to the "exceptions" variable of the "shifts.first" context.
   */
  public static void main(String[] args) throws Exception
  {
    // This has to be set before the client is created so that the client's HTTPS connections use
    // this socket factory.
    AxisProperties.setProperty ("axis.socketSecureFactory", "org.apache.axis.components.net.SunFakeTrustSocketFactory");
    
    String endPoint = "https://localhost:8443/ws/services/ServerWebService";
    
    client = new WebServiceClient(endPoint, "admin", "admin");
    
    Calendar cal = new GregorianCalendar();
    // The time-of-day fields keep the current clock values.
    cal.set(2011, Calendar.FEBRUARY, 11);
    String dat1 = TestWebServices.DATE_TO_STRING_CONVERTER.valueToString(cal.getTime());    
    client.addRecordByStringArray("shifts.first", "exceptions", dat1, null, "false");
  }
}
