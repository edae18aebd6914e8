/*
 * Holds a snapshot of one HTTP reply taken from an executed HttpMethod. The constructor copies
 * body, status code, HTTP version and response headers, while the reply time is set afterwards by
 * the caller. Setters let each value be replaced later.
 */
package com.renretec.linkserver.plugin.device.http;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;

public class HttpRequestResult {
  private String httpVersion;
  private Integer replyCode;
  /**
   * Milliseconds; stays zero until setReplyTime is called.
   */
  private int replyTime;
  private String body;
  private boolean empty;
  private Map<String, String> headers;

  public HttpRequestResult(HttpMethod anHttpMethod) {
    try
    {
      // A body that cannot be read is stored as null instead of failing; empty is then true, just
      // as for a zero-length body.
      body = anHttpMethod.getResponseBodyAsString();
    } catch (IOException e)
    {
      body = null;
    }
    empty = body == null || body.isEmpty();
    replyCode = anHttpMethod.getStatusCode();
    httpVersion = anHttpMethod.getStatusLine().getHttpVersion();
    headers = new LinkedHashMap<String, String>();
    // Map order follows the response; a repeated header name keeps its first position but only its
    // last value.
    for (Header each : anHttpMethod.getResponseHeaders())
    {
      headers.put(each.getName(), each.getValue());
    }
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public int getReplyTime() {
    return replyTime;
  }

  public void setReplyTime(int replyTime) {
    this.replyTime = replyTime;
  }

  public String getHttpVersion() {
    return httpVersion;
  }

  public boolean isEmpty() {
    return empty;
  }

  public void setEmpty(boolean aBoolean) {
    empty = aBoolean;
  }

  public void setHttpVersion(String httpVersion) {
    this.httpVersion = httpVersion;
  }

  public Integer getReplyCode() {
    return replyCode;
  }

  public void setReplyCode(int replyCode) {
    this.replyCode = replyCode;
  }
}
