/*
 * Network integration tests that drive Apache Commons HttpClient 3 against live public endpoints.
 * They cover plain and HTTPS GETs, preemptive credentials, form POSTs, a custom User-Agent, an
 * extra request header, and a host configured with TrustingSslProtocolSocketFactory. Each test
 * builds its own HttpClient, runs one or two methods, prints the status line and body, and asserts
 * on the status code and sometimes on text the server echoes back. Every method is released in a
 * finally block, so its connection goes back to the client's manager even when an assertion fails.
 * Results depend on the remote servers being reachable and unchanged.
 */
package com.renretec.linkserver.plugin.device.http;

import junit.framework.TestCase;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.junit.Test;

public class BasicHttpTests extends TestCase {

  @Test
  public void testHttpsGet() throws Exception {
    HttpClient client = new HttpClient();

    GetMethod httpget = new GetMethod("https://github.com/example-user");

    try {
      client.executeMethod(httpget);
      System.out.println(httpget.getStatusLine());
      System.out.println(httpget.getResponseBodyAsString());
      assertEquals(200, httpget.getStatusCode());
    } finally {
      httpget.releaseConnection();
    }
  }

  @Test
  public void testAuthentication() throws Exception {

    HttpClient client = new HttpClient();

    // These credentials match only requests to this host, port and realm. With preemptive
    // authentication on, the client sends them with the first request instead of waiting for a 401
    // challenge.
    client.getState().
        setCredentials(new AuthScope("midisec.com", 2004, "realm"),
        new UsernamePasswordCredentials("demo", "demo"));
    client.getParams().setAuthenticationPreemptive(true);

    GetMethod httpget =
        new GetMethod("http://midisec.com:2004/cgi-bin/viewer/video.jpg");
    httpget.setDoAuthentication(true);

    try {
      client.executeMethod(httpget);
      System.out.println(httpget.getStatusLine());
      System.out.println(httpget.getResponseBodyAsString());
      assertEquals(200, httpget.getStatusCode());
    } finally {
      httpget.releaseConnection();
    }
  }

  @Test
  public void testSimplePostExample() throws Exception {
    HttpClient client = new HttpClient();

    PostMethod httppost = new PostMethod("http://echo.example/cgi-bin/echo.cgi");

    try {

      NameValuePair[] data = {
          new NameValuePair("comments", "Comment"),
          new NameValuePair("box", "yes")
      };
      // An array of name/value pairs is sent as a form-encoded body. The assertions below rely on
      // the echo service showing each field as an HTML table row.
      httppost.setRequestBody(data);

      client.executeMethod(httppost);
      System.out.println(httppost.getStatusLine());

      String body = httppost.getResponseBodyAsString();
      System.out.println(body);
      assertEquals(200, httppost.getStatusCode());
      assertTrue(body.contains("<tr><th align=\"left\" nowrap><tt>comments</tt></th><td nowrap><tt>Comment</tt></td></tr>"));
      assertTrue(body.contains("<tr><th align=\"left\" nowrap><tt>box</tt></th><td nowrap><tt>yes</tt></td></tr>"));
    } finally {
      httppost.releaseConnection();
    }
  }

  @Test
  public void testHttpsSophisticatedPostExample() throws Exception {

    HttpClient client = new HttpClient();

    GetMethod httpget = new GetMethod("https://github.com/session");
    String authenticityToken = "";

    PostMethod httppost = new PostMethod("https://github.com/session");

    try {
      client.executeMethod(httpget);
      System.out.println(httpget.getStatusLine());
      String body = httpget.getResponseBodyAsString();
      System.out.println(body);
      assertEquals(200, httpget.getStatusCode());

      // getResponseHeader returns the first Set-Cookie header, or null when there is none, in
      // which case the next line throws NullPointerException.
      Header cookieHeader = httpget.getResponseHeader("Set-Cookie");
      HeaderElement[] cookieElements = cookieHeader.getElements();
      assertEquals("_gh_sess", cookieElements[0].getName());
      httppost.setRequestHeader("_gh_sess", cookieElements[0].getValue());

      String authenticityPattern = "<input name=\"authenticity_token\" type=\"hidden\" value=\"";
      // indexOf gives -1 when the hidden token field is missing, and the assertion rejects that.
      // For a page containing value="abc123", the start moves past the pattern to the a, the end
      // stops at the next quote, and the substring is abc123.
      int startIndex = body.indexOf(authenticityPattern);
      assertTrue(startIndex > 0);
      startIndex += authenticityPattern.length();
      int endIndex = body.indexOf("\"", startIndex);
      authenticityToken = body.substring(startIndex, endIndex);

    } finally {
      httpget.releaseConnection();
    }
    // The POST runs in a second try block so the GET's connection is released before it starts. A
    // 302 is the expected redirect once the form is accepted.
    try {
      NameValuePair[] data = {
          new NameValuePair("login", "example-user"),
          new NameValuePair("password", "<password>"),
          new NameValuePair("authenticity_token", authenticityToken)
      };
      httppost.setRequestBody(data);
      client.executeMethod(httppost);
      System.out.println(httppost.getStatusLine());
      System.out.println(httppost.getResponseBodyAsString());
      assertEquals(302, httppost.getStatusCode());
    } finally {
      httppost.releaseConnection();
    }

  }

  @Test
  public void testAgent() throws Exception {
    HttpClient client = new HttpClient();

    GetMethod httpget = new GetMethod("http://counter.yadro.ru/cgi/user-agent");
    httpget.addRequestHeader("User-Agent", "abcde-fghij-klmno");

    try {
      client.executeMethod(httpget);
      System.out.println(httpget.getStatusLine());
      System.out.println(httpget.getResponseBodyAsString());
      assertEquals(200, httpget.getStatusCode());
      // The body can be read a second time because the method keeps the body it has already read.
      assertTrue(httpget.getResponseBodyAsString().contains("User-Agent: abcde-fghij-klmno"));
    } finally {
      httpget.releaseConnection();
    }
  }

  @Test
  public void testAdditionalHeaders() throws Exception {
    HttpClient client = new HttpClient();

    PostMethod method = new PostMethod("http://www.xhaus.com/headers");
    method.addRequestHeader("SomethingNew", "abcde-fghij-klmno");

    try {
      NameValuePair[] data = {
          new NameValuePair("url", "ya.ru")
      };
      method.setRequestBody(data);

      client.executeMethod(method);
      System.out.println(method.getStatusLine());
      String body = method.getResponseBodyAsString();
      System.out.println(body);
      assertEquals(200, method.getStatusCode());

      assertTrue(method.getResponseBodyAsString().contains("<td class='even'><b>abcde-fghij-klmno</b></td>"));
      assertTrue(method.getResponseBodyAsString().contains("<td class='even'><b>abcde-fghij-klmno</b></td>"));
    } finally {
      method.releaseConnection();
    }
  }

  @Test
  public void testHttpsGetWithIncorrectSertificate() throws Exception {

    HttpClient client = new HttpClient();

    // The host configuration supplies the scheme, host and port, so the method below is given only
    // the path. https is bound to TrustingSslProtocolSocketFactory on port 443 for this client
    // alone.
    client.getHostConfiguration().setHost("mail.m.gov.kz", 443, new Protocol("https", new TrustingSslProtocolSocketFactory(), 443));

    GetMethod httpget = new GetMethod("/");

    try {
      client.executeMethod(httpget);
      System.out.println(httpget.getStatusLine());
      System.out.println(httpget.getResponseBodyAsString());
      assertEquals(200, httpget.getStatusCode());
    } finally {
      httpget.releaseConnection();
    }
  }

}
