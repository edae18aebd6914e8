/*
 * Outcome of one monitoring request. It holds either the parsed reply or an error message with its
 * exception, and renders itself as a DataTable in HttpService's result format. Success means there
 * is no error: an error result fails, and so does a reply that is missing or has an empty body.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;

public class HttpMonitoringResult
{
  public static final int AUTHORIZATION_REQUIRED_CODE = 401;

  protected HttpRequestResult reply;
  protected String error;
  protected Exception exception;

  public HttpMonitoringResult(HttpRequestResult anHttpRequestResult)
  {
    this.reply = anHttpRequestResult;
  }

  public HttpMonitoringResult(String message, Exception ex)
  {
    this.error = message;
    this.exception = ex;
  }

  public HttpMonitoringResult(HttpMethod anHttpMethod)
  {
    this.reply = new HttpRequestResult(anHttpMethod);
  }

  public String getError()
  {
    // With no stored error, a missing or empty reply yields the localized noReply text, and a
    // non-empty reply yields null. For example, a 500 response with an HTML body gives null, so
    // isSuccess is true; a 204 with no body gives noReply and false.
    if (error == null)
    {
      if (reply == null || reply.isEmpty())
      {
        return Lres.get().getString("noReply");
      }
    }
    return error;
  }

  public boolean isSuccess()
  {
    if (getError() == null)
      return true;
    return false;
  }

  public boolean isAuthorizationRequired()
  {
    // Looks at the status code alone, and checks the reply code for null before unboxing it.
    if (reply != null && reply.getReplyCode() != null && reply.getReplyCode() == AUTHORIZATION_REQUIRED_CODE)
      return true;
    return false;
  }

  public DataTable asDataTable()
  {
    DataTable dataTable = new DataTable(HttpService.VFT_HTTP_RESULT);
    DataRecord dataRecord = dataTable.addRecord();
    boolean success = isSuccess();
    dataRecord.setValue("successful", success);
    dataRecord.setValue("error", getError());
    // Error results return here, leaving time, replyCode, headers and reply unset.
    if (reply == null)
    {
      return dataTable;
    }
    dataRecord.setValue("time", reply.getReplyTime());
    dataRecord.setValue("replyCode", reply.getReplyCode());
    writeHeaders(dataRecord);
    dataRecord.setValue("reply", reply.getBody());
    return dataTable;
  }

  private void writeHeaders(DataRecord dataRecord)
  {
    Map<String, String> headers = reply.getHeaders();
    DataTable headersTable = new DataTable(HttpService.VFFT_HEADERS);
    // When the reply has no header map, the headers field is not written at all.
    if (headers == null)
    {
      return;
    }
    for (String key : headers.keySet())
    {
      DataRecord hdr = headersTable.addRecord();
      hdr.setValue("name", key);
      hdr.setValue("value", headers.get(key));
    }
    dataRecord.setValue("headers", headersTable);
  }
}
