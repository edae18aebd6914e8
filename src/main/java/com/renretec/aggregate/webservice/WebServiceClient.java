/*
 * Wraps a set of operations of a remote SOAP service, each sent through Apache Axis to the
 * serverAddress endpoint with the stored user and password placed ahead of the other arguments.
 * The DataTable-returning methods URL-decode the response string as UTF-8 and parse it as XML into
 * a DataTable, while the void methods ignore the response. Each method creates a fresh Call from
 * the shared Service, and any failure is rethrown as a plain Exception with the original as its
 * cause.
 */
package com.renretec.aggregate.webservice;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.encoding.XMLEncodingHelper;
import com.renretec.aggregate.common.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

public class WebServiceClient
{
  
  /**
   * Namespace URI used in every operation's QName; the endpoint itself comes from serverAddress.
   */
  private static final String ADDRESS = "http://soapinterop.org/";
  
  private final String serverAddress;
  private final String user;
  private final String password;
  /**
   * Shared Axis Service that each method asks for a new Call, so no Call object is reused between
   * operations.
   */
  private final Service service;
  
  /**
   * Stores the endpoint and credentials without checking them; a malformed serverAddress only
   * fails later, when a method builds its URL.
   */
  public WebServiceClient(String serverAddress, String user, String password)
  {
    this.serverAddress = serverAddress;
    this.user = user;
    this.password = password;
    service = new Service();
  }
  
  public DataTable getVariable(String context, String variable) throws Exception
  {
    try
    {
      Call call = (Call) service.createCall();
      call.setTargetEndpointAddress(new java.net.URL(serverAddress));
      call.setOperationName(new javax.xml.namespace.QName(ADDRESS, "getXML"));
      
      // The array is sent as positional parameters, so credentials come first and the order must
      // match the remote operation's parameter list.
      String res = (String) call.invoke(new Object[]{user, password, context, variable});
      // Decodes the URL-encoded response before parsing, so for example "%3C" becomes "<" and "+"
      // becomes a space.
      String sres = URLDecoder.decode(res, StringUtils.UTF8_CHARSET.name());
      // Re-encodes the decoded text with the same UTF-8 charset so the XML decoder can read it as
      // a byte stream.
      DataTable dres = XMLEncodingHelper.decodeFromXML(new ByteArrayInputStream(sres.getBytes(StringUtils.UTF8_CHARSET.name())), null);
      return dres;
    }
    catch (Exception ex)
    {
      // Keeps the message and cause, so callers get a single Exception type whether URL creation,
      // the remote call or the XML parsing failed.
      throw new Exception(ex.getMessage(), ex);
    }
    
  }
  
  public DataTable callXML(String context, String function, String xml) throws Exception
  {
    try
    {
      Call call = (Call) service.createCall();
      call.setTargetEndpointAddress(new java.net.URL(serverAddress));
      call.setOperationName(new javax.xml.namespace.QName(ADDRESS, "callXML"));
      
      // The xml argument travels as one string parameter; the response goes through the same
      // decode-and-parse path as getVariable.
      String res = (String) call.invoke(new Object[]{user, password, context, function, xml});
      String sres = URLDecoder.decode(res, StringUtils.UTF8_CHARSET.name());
      DataTable dres = XMLEncodingHelper.decodeFromXML(new ByteArrayInputStream(sres.getBytes(StringUtils.UTF8_CHARSET.name())), null);
      return dres;
    }
    catch (Exception ex)
    {
      throw new Exception(ex.getMessage(), ex);
    }
  }
  
  public DataTable callByStringArray(String context, String function, String... values) throws Exception
  {
    try
    {
      Call call = (Call) service.createCall();
      call.setTargetEndpointAddress(new java.net.URL(serverAddress));
      call.setOperationName(new javax.xml.namespace.QName(ADDRESS, "callByStringArray"));
     
      // The varargs values are passed as one String[] element; calling with no values sends an
      // empty array rather than null.
      String res = (String) call.invoke(new Object[]{user, password, context, function, values});
      String sres = URLDecoder.decode(res, StringUtils.UTF8_CHARSET.name());
      DataTable dres = XMLEncodingHelper.decodeFromXML(new ByteArrayInputStream(sres.getBytes(StringUtils.UTF8_CHARSET.name())), null);
      return dres;
      
    }
    catch (Exception ex)
    {
      throw new Exception(ex.getMessage(), ex);
    }
  }
  
  public void setByStringArray(String context, String variable, String... values) throws Exception
  {
    try
    {
      Call call = (Call) service.createCall();
     
      call.setTargetEndpointAddress(new java.net.URL(serverAddress));
      call.setOperationName(new javax.xml.namespace.QName(ADDRESS, "setByStringArray"));
      // The invoke result is discarded, so only an exception signals a failed update.
      call.invoke(new Object[]{user, password, context, variable, values});
    }
    catch (Exception ex)
    {
      throw new Exception(ex.getMessage(), ex);
    }
  }
  
  public void setXML(String context, String variable, String xml) throws Exception
  {
    try
    {
      Call call = (Call) service.createCall();
      call.setTargetEndpointAddress(new java.net.URL(serverAddress));
      call.setOperationName(new javax.xml.namespace.QName(ADDRESS, "setXML"));
      
      call.invoke(new Object[]{user, password, context, variable, xml});
    }
    catch (Exception ex)
    {
      throw new Exception(ex.getMessage(), ex);
    }
  }
  
  public void setVariableField(String context, String variable, int row, String field, String value) throws Exception
  {
    try
    {
      Call call = (Call) service.createCall();
      call.setTargetEndpointAddress(new java.net.URL(serverAddress));
      call.setOperationName(new javax.xml.namespace.QName(ADDRESS, "setVariableField"));
      
      // row is autoboxed to an Integer to fit the Object array.
      call.invoke(new Object[]{user, password, context, variable, row, field, value});
    }
    catch (Exception ex)
    {
      throw new Exception(ex.getMessage(), ex);
    }
  }
  
  public void addRecordByStringArray(String context, String variable, String... values) throws Exception
  {
    try
    {
      Call call = (Call) service.createCall();
      call.setTargetEndpointAddress(new java.net.URL(serverAddress));
      call.setOperationName(new javax.xml.namespace.QName(ADDRESS, "addRecordByStringArray"));
      // Sends the same argument layout as setByStringArray under a different operation name.
      call.invoke(new Object[]{user, password, context, variable, values});
    }
    catch (Exception ex)
    {
      throw new Exception(ex.getMessage(), ex);
    }
  }
  
}
